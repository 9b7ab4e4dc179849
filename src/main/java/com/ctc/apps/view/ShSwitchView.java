/*
 * A two-state switch view whose only state is the on flag. A tap sets it through performClick, and
 * setOn sets it directly. onDraw repaints from the flag on each invalidate: a green track with the
 * thumb at the right when on, or a grey track with the thumb at the left when off.
 */
package com.ctc.apps.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ctc.apps.util.DensityUtil;

/**
 * On/off switch drawn as a rounded track with a round thumb. A tap toggles it and tells the
 * listener; setOn changes the state without telling it.
 */
public class ShSwitchView extends View {

	public interface OnSwitchStateChangeListener {
		void onSwitchStateChanged(boolean isOn);
	}

	private boolean on;
	private OnSwitchStateChangeListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF track = new RectF();

	public ShSwitchView(Context context) {
		this(context, null);
	}

	public ShSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setOnSwitchStateChangeListener(OnSwitchStateChangeListener listener) {
		this.listener = listener;
	}

	public boolean isOn() {
		return on;
	}

	public void setOn(boolean on) {
		setOn(on, false);
	}

	/**
	 * The state is drawn at once, so animated and plain changes look the same.
	 */
	public void setOn(boolean on, boolean animated) {
		this.on = on;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the release toggles, so one tap changes the state once however many move events it
		// brings.
		if (isEnabled() && event.getAction() == MotionEvent.ACTION_UP) {
			performClick();
		}
		// Consuming every event while enabled is what lets ACTION_UP arrive; a disabled switch
		// falls back to View's default handling.
		return isEnabled() || super.onTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		// The flag flips before the listener runs, so the listener receives the new state.
		setOn(!on);
		if (listener != null) {
			listener.onSwitchStateChanged(on);
		}
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for 48 by 28 dp, which resolveSize keeps unless the parent's spec is exact or
		// smaller.
		setMeasuredDimension(resolveSize(DensityUtil.dpToPx(getContext(), 48), widthMeasureSpec),
				resolveSize(DensityUtil.dpToPx(getContext(), 28), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight();
		float r = h / 2;
		track.set(0, 0, getWidth(), h);
		paint.setColor(on ? 0xFF4CAF50 : Color.LTGRAY);
		canvas.drawRoundRect(track, r, r, paint);
		paint.setColor(Color.WHITE);
		// With a height of 56 px, r is 28 and the thumb has radius 25, leaving a 3 px ring of
		// track around it.
		canvas.drawCircle(on ? getWidth() - r : r, r, r - 3, paint);
	}
}
