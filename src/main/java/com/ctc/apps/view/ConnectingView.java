/*
 * Draws a connection-status indicator: two stroked concentric rings, an orange dot that orbits
 * while spinning, and centred status text. onMeasure fixes the size and derives the centre, ring
 * radius and orbit radius. A looping ValueAnimator sweeps 0 to 360 degrees, moves the dot along
 * the orbit and invalidates so onDraw repaints. start() resumes spinning in the normal colour;
 * showError and showSuccess stop it and switch the ring colour and text. The animator is ended
 * when the view is detached.
 */
package com.ctc.apps.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.ctc.apps.util.DensityUtil;

public class ConnectingView extends View {
    private Paint paint;
    /**
     * Degrees measured from the right of the centre; since screen y grows downward, rising values
     * move the dot clockwise.
     */
    private float angle;
    private int viewWidth;
    private int viewHeight;
    private float centerX;
    private float centerY;
    private float radius;
    private float orbitRadius;
    private float dotX;
    private float dotY;
    private int errorColor = Color.parseColor("#E53935");
    private int normalColor = Color.parseColor("#1E88E5");
    private int successColor = Color.parseColor("#43A047");

    // 定义默认宽高（dp）
    private int defaultWidthDp = 150;  // 默认宽度 150dp
    private int defaultHeightDp = 150; // 默认高度 150dp

    private String statusInfo = "";
    /**
     * Starts true, so the dot is drawn at its initial spot even before start() runs the animator.
     */
    private boolean spinning = true;
    /**
     * -1 gives the error ring colour, 1 the success colour, and any other value the normal colour,
     * via getCircleColor.
     */
    private int state = 0;
    ValueAnimator animator = ValueAnimator.ofFloat(0, 360);

    // 文字相关属性
    private Rect textBounds = new Rect();

    public ConnectingView(Context context) {
        super(context);
        initAnimator();
    }

    public ConnectingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimator();
    }

    public ConnectingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAnimator();
    }

    public ConnectingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAnimator();
    }

    /**
     * Every constructor calls this, so each instance gets a paint and one listener on its own
     * animator: one turn per 1.5 s, restarting, slowed near 0 and 360 degrees.
     */
    private void initAnimator() {
        paint = new Paint();
        paint.setAntiAlias(true);
        animator.setDuration(1500);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (float) animation.getAnimatedValue();
                // Example: at angle 90, cos is 0 and sin is 1, so the dot sits at (centerX,
                // centerY + orbitRadius), straight below the centre.
                dotX = (float) (centerX + orbitRadius * Math.cos(angle * Math.PI / 180));
                dotY = (float) (centerY + orbitRadius * Math.sin(angle * Math.PI / 180));
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getCircleColor());
        paint.setStrokeWidth(DensityUtil.dpToPx(getContext(),8));
        // For a 150 dp square, radius is 75 dp: the 8 dp ring sits at 51 dp, the 2 dp ring at 64
        // dp, and the dot orbit at 58.5 dp between them.
        canvas.drawCircle(centerX, centerY, radius - DensityUtil.dpToPx(getContext(),24), paint);
        paint.setStrokeWidth(DensityUtil.dpToPx(getContext(),2));
        canvas.drawCircle(centerX, centerY, radius- DensityUtil.dpToPx(getContext(),11), paint);
        paint.setStyle(Paint.Style.FILL);
        if(spinning) {
            paint.setColor(Color.parseColor("#FB8C00"));
            canvas.drawCircle(dotX, dotY, DensityUtil.dpToPx(getContext(),4), paint);
        }
        paint.setTextSize(DensityUtil.dpToPx(getContext(),16));
        float textWidth = paint.measureText(statusInfo);
        float textX = centerX - (textWidth / 2);  // 文字起始X坐标
        // 获取文字高度（用于垂直居中）
        paint.getTextBounds(statusInfo, 0, statusInfo.length(), textBounds);
        // Text bounds are relative to the baseline, so centerY is negative; e.g. top -12 and
        // bottom 0 give -6, putting the baseline 6 px below the centre so the glyphs straddle it.
        float textY = centerY - textBounds.centerY();  // 文字垂直居中
        paint.setColor(Color.parseColor("#212121"));
        canvas.drawText(statusInfo, textX, textY, paint);
    }

    private int getCircleColor() {
        switch (state) {
            case -1:
                return errorColor;
            case 1:
                return successColor;
            default:
                return normalColor;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass result is replaced by setMeasuredDimension below; it is kept only as the
        // framework's base call.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 获取宽度的测量模式和尺寸
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        // 获取高度的测量模式和尺寸
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // 计算宽高dp转换后的px值
        viewWidth = DensityUtil.dpToPx(getContext(), defaultWidthDp);
        viewHeight = DensityUtil.dpToPx(getContext(), defaultHeightDp);

        // 处理宽度的测量规则
        if (widthSpecMode == MeasureSpec.EXACTLY) {
            // 精确模式（如match_parent或具体数值）：使用父容器指定的尺寸
            viewWidth = widthSpecSize;
        } else if (widthSpecMode == MeasureSpec.AT_MOST) {
            // 至多模式（wrap_content）：取默认尺寸和父容器允许的最大尺寸的较小值
            viewWidth = Math.min(viewWidth, widthSpecSize);
        }
        // UNSPECIFIED模式：直接使用默认尺寸

        // 处理高度的测量规则
        if (heightSpecMode == MeasureSpec.EXACTLY) {
            viewHeight = heightSpecSize;
        } else if (heightSpecMode == MeasureSpec.AT_MOST) {
            viewHeight = Math.min(viewHeight, heightSpecSize);
        }
        // UNSPECIFIED模式：直接使用默认尺寸

        // 设置最终的测量尺寸
        setMeasuredDimension(viewWidth, viewHeight);
        // Integer division truncates, so a 301 px width gives centerX 150.
        centerX = viewWidth / 2;
        centerY = viewHeight / 2;   //实现文字始终居中
        dotX = centerX;  // 点初始在圆顶部（x=centerX）
        dotY = DensityUtil.dpToPx(getContext(),16.5f);  // 点Y坐标（顶部边缘向下偏移16.5dp）
        // The smaller half is used so the rings fit inside non-square views.
        radius = Math.min(centerX, centerY);
        orbitRadius = radius - DensityUtil.dpToPx(getContext(),16.5f);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends the infinite animator so it stops invalidating a view that is no longer shown.
        if (spinning) {
            stop();
        }
    }

    public void setStatusInfo(String statusInfo) {
        this.statusInfo = statusInfo;
        invalidate();
    }

    private void setState(int state) {
        this.state = state;
        invalidate();
    }

    /**
     * State is reset to normal only when the view was stopped; calling this while already spinning
     * leaves the state as it is.
     */
    public void start() {
        if (!spinning) {
            state = 0;
            spinning = true;
        }
        if (!animator.isRunning()) {
            animator.start();
        }
    }

    public void stop() {
        if (spinning) {
            spinning = false;
        }
        if (animator.isRunning()) {
            // end() fires a last update at 360 degrees, but the dot is not drawn because spinning
            // is already false.
            animator.end();
        }
    }

    /**
     * stop() runs first, so the repaint triggered by setState already shows the ring without the
     * dot.
     */
    public void showError(String statusInfo) {
        stop();
        setState(-1);
        setStatusInfo(statusInfo);
    }

    public void showSuccess(String statusInfo) {
        stop();
        setState(1);
        setStatusInfo(statusInfo);
    }
}
