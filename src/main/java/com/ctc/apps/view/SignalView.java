/*
 * Draws a 0 to 4 level bar: a gray track, a level segment colored by level, and two text labels,
 * laid out horizontally or vertically by orientation. Level and orientation come from the
 * signal_view XML attributes, and setProgress or setStartText change them and trigger a redraw.
 * onMeasure stores the chosen size in fields that onDraw uses for all its geometry.
 */
package com.ctc.apps.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.ctc.apps.util.DensityUtil;
import com.ctc.csmsv2bluetooth.dd.R;

public class SignalView extends View {
	private int measuredWidth;
	private int measuredHeight;

	private int barHeight = DensityUtil.dpToPx(getContext(), 8);

	private int level = 0;
	private int spacing = DensityUtil.dpToPx(getContext(), 3);
	private int textSize = DensityUtil.spToPx(getContext(), 15);

	private String startText = "0";
	private String endText = "4";

	private Paint textPaint = new Paint();
	private Paint levelPaint = new Paint();
	private Paint trackPaint = new Paint();

	private Rect levelRect = new Rect();
	private Rect trackRect = new Rect();

	/**
	 * 0 draws horizontally and 1 vertically; the single-argument constructor keeps 0, while XML
	 * inflation defaults to 1 when the attribute is absent.
	 */
	private int orientation = 0;

	public SignalView(Context context) {
		super(context);
	}

	public SignalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public SignalView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	@Override
	public void draw(Canvas c) {
		super.draw(c);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.signal_view);
		// Read failures are swallowed so the defaults stay, and recycle runs in every case.
		try {
			level = a.getInt(R.styleable.signal_view_level, 0);
			orientation = a.getInt(R.styleable.signal_view_orientation, 1);
		} catch (Exception e) {
		} finally {
			a.recycle();
		}
		trackPaint.setColor(Color.GRAY);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSize);

		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float startTextWidth = textPaint.measureText(startText);
		float endTextWidth = textPaint.measureText(endText);
		float textHeight = (int) Math.ceil(fm.descent - fm.top);

		levelPaint.setColor(colorForLevel(level));

		// Width left for the bar after four spacings and both label widths, scaled by level over
		// 4; for a 300 px view with 6 px spacing and two 20 px labels, 300 - 24 - 40 = 236, and
		// level 2 gives a 118 px bar.
		int barRestLength = (int) (measuredWidth - spacing * 4 - startTextWidth - endTextWidth);
		int barLength = (int) (barRestLength * (level / 4.));

		int barStartX = (int) startTextWidth + spacing * 2;
		int barEndX = barStartX + barLength;

		endText = String.valueOf(level);

		if (orientation == 1) {
			// In vertical mode the length is recomputed from the height minus two spacings and two
			// text heights, and the bar is centered horizontally at barHeight wide.
			barRestLength = (int) (measuredHeight - spacing * 2 - (textHeight * 2));
			int leftX = measuredWidth / 2 - barHeight / 2;
			barEndX = leftX + barHeight;

			int barLengthV = (int) (barRestLength * (level / 4.));
			// both labels are centred using the start label's width
			int textX = (int) (measuredWidth / 2 - startTextWidth / 2.f);

			canvas.drawText(startText, textX, measuredHeight - spacing,
					textPaint);
			canvas.drawText(endText, textX, textHeight, textPaint);

			// The level rectangle grows upward from the bottom label's edge, while the track spans
			// from below the top label down to that same edge.
			levelRect.set(leftX, (measuredHeight - (int) textHeight - spacing)
					- barLengthV, barEndX, measuredHeight - (int) textHeight
					- spacing);
			trackRect.set(leftX, spacing + (int) textHeight, barEndX,
					measuredHeight - (int) textHeight - spacing);
		} else {
			// Horizontal labels and bar use fixed pixel offsets (x 5, baseline 30, top 10) that
			// are not scaled by density.
			canvas.drawText(startText, 5, 30, textPaint);
			canvas.drawText(endText, barStartX + barRestLength + 5, 30,
					textPaint);

			levelRect.set(barStartX, 10, barEndX, 10 + barHeight);
			trackRect.set(barStartX, 10, barStartX + barRestLength,
					10 + barHeight);
		}
		// The track is painted first so the level segment lies on top of it.
		canvas.drawRect(trackRect, trackPaint);
		canvas.drawRect(levelRect, levelPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Non-exact specs fall back to half the offered size or maxSize dp, depending on
		// orientation, and are clamped to the offer under AT_MOST; for example, horizontal with
		// AT_MOST 400 gives width 200.
		if (widthMode == MeasureSpec.EXACTLY) {
			measuredWidth = widthSize;
		} else {
			if (orientation == 0) {
				measuredWidth = widthSize / 2;
			} else if (orientation == 1) {
				measuredWidth = DensityUtil.dpToPx(getContext(), maxSize);
			}
			if (widthMode == MeasureSpec.AT_MOST) {
				measuredWidth = Math.min(measuredWidth, widthSize);
			}
		}

		if (heightMode == MeasureSpec.EXACTLY) {
			measuredHeight = heightSize;
		} else {
			if (orientation == 0) {
				measuredHeight = DensityUtil.dpToPx(getContext(), maxSize);
			} else {
				measuredHeight = heightSize / 2;
			}

			if (heightMode == MeasureSpec.AT_MOST) {
				measuredHeight = Math.min(measuredHeight, heightSize);
			}
		}

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	private int maxSize = 120;

	public void setProgress(int level) {
		this.level = level;
		invalidate();
	}

	/**
	 * Level 0 is gray, 1 red, and 2 and 3–4 use fixed RGB colors; any other value falls back to
	 * red.
	 */
	private int colorForLevel(int level) {
		int color = Color.RED;
		if (level == 0) {
			color = Color.GRAY;
		} else if (level == 1) {
			color = Color.RED;
		} else if (level == 2) {
			color = Color.rgb(251, 240, 19);
		} else if (level == 3 || level == 4) {
			color = Color.rgb(118, 238, 0);
		}
		return color;
	}

	public void setStartText(String text) {
		this.startText = text;
		invalidate();
	}
}
