// Stand-in for MaterialIntroView: a dimmed overlay with a circular hole on the target and a hint, shown once per usage id.
package co.mobiwise.materialintro.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.shape.ShapeType;

/**
 * Draws a dimmed overlay with a round hole on the target, centred white text, and a still dot when
 * dot animation is on. The Builder keeps the shape, focus type, focus gravity and icon settings
 * but never reads them, so the hole is always a circle on the target's centre, unlike the library,
 * which uses these settings.
 */
public class MaterialIntroView extends FrameLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final TextView info;
    private final Builder b;
    private final int[] loc = new int[2], own = new int[2];

    MaterialIntroView(Builder b) {
        super(b.activity);
        this.b = b;
        setWillNotDraw(false);
        info = new TextView(b.activity);
        info.setText(b.infoText);
        info.setTextColor(Color.WHITE);
        info.setGravity(Gravity.CENTER);
        addView(info, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private float[] focus() {
        b.target.getLocationInWindow(loc);
        getLocationInWindow(own);
        float r = Math.max(b.target.getWidth(), b.target.getHeight()) / 2f + b.padding;
        return new float[]{loc[0] - own[0] + b.target.getWidth() / 2f, loc[1] - own[1] + b.target.getHeight() / 2f, r};
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int bottom) {
        super.onLayout(changed, l, t, r, bottom);
        float[] f = focus();
        boolean below = f[1] < getHeight() / 2f;
        info.setY(below ? f[1] + f[2] : Math.max(0, f[1] - f[2] - info.getHeight()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float[] f = focus();
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        path.addCircle(f[0], f[1], f[2], Path.Direction.CW);
        paint.setColor(0xb0000000);
        canvas.drawPath(path, paint);
        if (b.dotAnimation) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(f[0], f[1], Math.max(4, f[2] / 6), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (b.dismissOnTouch && event.getActionMasked() == MotionEvent.ACTION_UP) dismiss();
        return true;
    }

    private void dismiss() {
        if (!b.fadeAnimation) {
            removeSelf();
            return;
        }
        animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                removeSelf();
            }
        }).start();
    }

    private void removeSelf() {
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
    }

    public static class Builder {
        private final Activity activity;
        private FocusGravity focusGravity = FocusGravity.CENTER;
        private Focus focusType = Focus.NORMAL;
        private ShapeType shape = ShapeType.CIRCLE;
        private int delayMillis, padding;
        private boolean fadeAnimation, iconEnabled = true, dotAnimation, dismissOnTouch;
        private String infoText = "", usageId;
        private View target;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setFocusGravity(FocusGravity g) { focusGravity = g; return this; }

        public Builder setFocusType(Focus f) { focusType = f; return this; }

        public Builder setDelayMillis(int ms) { delayMillis = ms; return this; }

        public Builder setTargetPadding(int px) { padding = px; return this; }

        public Builder setInfoText(String text) { infoText = text; return this; }

        public Builder setUsageId(String id) { usageId = id; return this; }

        public Builder setShape(ShapeType s) { shape = s; return this; }

        public Builder setTarget(View v) { target = v; return this; }

        public Builder enableFadeAnimation(boolean on) { fadeAnimation = on; return this; }

        public Builder dismissOnTouch(boolean on) { dismissOnTouch = on; return this; }

        public Builder enableDotAnimation(boolean on) { dotAnimation = on; return this; }

        public Builder enableIcon(boolean on) { iconEnabled = on; return this; }

        private SharedPreferences prefs() {
            return activity.getSharedPreferences("material_intro_preferences", Context.MODE_PRIVATE);
        }

        private boolean shown() {
            return usageId != null && prefs().getBoolean(usageId, false);
        }

        // shows the overlay over the activity after the delay, unless this usage id was shown before
        public MaterialIntroView show() {
            if (target == null || shown()) return null;
            final MaterialIntroView view = new MaterialIntroView(this);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activity.isFinishing() || shown()) return;
                    if (usageId != null) prefs().edit().putBoolean(usageId, true).apply();
                    ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
                    decor.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    if (fadeAnimation) {
                        view.setAlpha(0f);
                        view.animate().alpha(1f).setDuration(300).start();
                    }
                }
            }, delayMillis);
            return view;
        }
    }
}
