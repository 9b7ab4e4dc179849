package com.ctc.apps.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * Badge drawn over a target view by wrapping the target in a FrameLayout. Without a target it
 * shows at once.
 */
public class BadgeView extends TextView {

	private static final int POSITION_TOP_LEFT = 1;
	private static final int POSITION_TOP_RIGHT = 2;
	private static final int POSITION_BOTTOM_LEFT = 3;
	private static final int POSITION_BOTTOM_RIGHT = 4;
	private static final int POSITION_CENTER = 5;

	private static final int defaultColor = Color.parseColor("#CCFF0000");

	/**
	 * Static and rebuilt by every instance, so all badges share the last pair created.
	 */
	private static Animation showAnimation, hideAnimation;

	private Context context;
	private View target;
	private int badgePosition;
	private int horizontalMargin, verticalMargin;
	private int backgroundColor;
	private ShapeDrawable background;
	private boolean shown;

	private int tabIndex;

	/**
	 * Constructor -
	 * 
	 * create an BadgeView object for the View target
	 * 
	 * @param context
	 *            context
	 * @param target
	 *            target
	 */
	public BadgeView(Context context, View target) {
		this(context, null, android.R.attr.textViewStyle, target, 0);
	}

	public BadgeView(Context context, AttributeSet attrs, int defStyle,
	        View target, int tabIndex) {
		super(context, attrs, defStyle);
		init(context, target, tabIndex);
	}

	private void init(Context context, View target, int tabIndex) {
		this.context = context;
		this.target = target;
		this.tabIndex = tabIndex;

		// apply defaults
		badgePosition = POSITION_TOP_RIGHT;
		horizontalMargin = dpToPx(5);
		verticalMargin = horizontalMargin;
		backgroundColor = defaultColor;
		setTypeface(Typeface.DEFAULT_BOLD);
		int paddingPixels = dpToPx(5);
		setPadding(paddingPixels, 0, paddingPixels, 0);
		setTextColor(Color.WHITE);

		showAnimation = new AlphaAnimation(0, 1);
		showAnimation.setInterpolator(new DecelerateInterpolator());
		showAnimation.setDuration(200);

		hideAnimation = new AlphaAnimation(1, 0);
		hideAnimation.setInterpolator(new AccelerateInterpolator());
		hideAnimation.setDuration(200);

		// set the View's initial state
		shown = false;
		// An attached badge starts hidden (GONE) until showBadge is called. A detached one is
		// shown immediately.
		if (this.target != null) {
			attachToTarget(this.target);
		} else {
			showBadge();
		}
	}

	/**
	 * Outside the tab case, the target must already sit in a ViewGroup.
	 */
	private void attachToTarget(View target) {
		ViewGroup.LayoutParams params = target.getLayoutParams();
		ViewParent parent = target.getParent();
		FrameLayout container = new FrameLayout(context);

		// For a TabWidget the wrapper goes inside the tab at tabIndex, and that tab becomes the
		// target.
		if (target instanceof TabWidget) {
			// set target to the relevant tab child container
			target = ((TabWidget) target).getChildTabViewAt(tabIndex);
			this.target = target;
			((ViewGroup) target).addView(container,
			        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			                ViewGroup.LayoutParams.MATCH_PARENT));

			this.setVisibility(View.GONE);
			container.addView(this);

		} else {
			// TODO verify that parent is indeed a ViewGroup
			ViewGroup group = (ViewGroup) parent;
			int index = group.indexOfChild(target);

			group.removeView(target);
			// The wrapper takes the target's index and layout params, so the parent's layout is
			// unchanged.
			group.addView(container, index, params);
			container.addView(target);

			this.setVisibility(View.GONE);
			// Added after the target so it draws on top of it.
			container.addView(this);

			group.invalidate();
		}
	}

	/**
	 * Make the badge visible in the UI.
	 */
	public void showBadge() {
		showBadgeAnimated(false, null);
	}

	/**
	 * Make the badge non-visible in the UI.
	 */
	public void hideBadge() {
		hideBadgeAnimated(false, null);
	}

	private void showBadgeAnimated(boolean animate, Animation anim) {

		// A background set by the caller is kept. The default drawable is built once and reused.
		if (getBackground() == null) {
			if (background == null) {
				background = getDefaultBackground();
			}
			setBackgroundDrawable(background);
		}

		// Position and margins are applied here, so setter changes appear at the next show.
		applyLayoutParams();

		if (animate) {
			this.startAnimation(anim);
		}
		this.setVisibility(View.VISIBLE);

		shown = true;
	}

	private void hideBadgeAnimated(boolean animate, Animation anim) {

		this.setVisibility(View.GONE);
		if (animate) {
			this.startAnimation(anim);
		}
		shown = false;
	}

	private ShapeDrawable getDefaultBackground() {
		int r = dpToPx(8);
		// The eight values are x/y radii for the four corners, all 8 dp.
		float[] outerR = new float[] { r, r, r, r, r, r, r, r };

		RoundRectShape rr = new RoundRectShape(outerR, null, null);
		ShapeDrawable drawable = new ShapeDrawable(rr);
		drawable.getPaint().setColor(backgroundColor);
		return drawable;
	}

	private void applyLayoutParams() {

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
		        FrameLayout.LayoutParams.WRAP_CONTENT,
		        FrameLayout.LayoutParams.WRAP_CONTENT);

		// An unknown position leaves the default gravity and no margins.
		switch (badgePosition) {
		case POSITION_CENTER:
			lp.gravity = Gravity.CENTER;
			lp.setMargins(0, 0, 0, 0);
			break;
		case POSITION_BOTTOM_LEFT:
			lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
			lp.setMargins(horizontalMargin, 0, 0, verticalMargin);
			break;
		case POSITION_BOTTOM_RIGHT:
			lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			lp.setMargins(0, 0, horizontalMargin, verticalMargin);
			break;
		case POSITION_TOP_LEFT:
			lp.gravity = Gravity.TOP | Gravity.LEFT;
			lp.setMargins(horizontalMargin, verticalMargin, 0, 0);
			break;
		case POSITION_TOP_RIGHT:
			lp.gravity = Gravity.TOP | Gravity.RIGHT;
			lp.setMargins(0, verticalMargin, horizontalMargin, 0);
			break;
		}
		setLayoutParams(lp);
	}

	/**
	 * Returns the target View this badge has been attached to.
	 * 
	 * @return the target
	 */
	public View getTarget() {
		return target;
	}

	/**
	 * Is this badge currently visible in the UI?
	 * 
	 * @return true if visible
	 */
	@Override
	public boolean isShown() {
		return shown;
	}

	/**
	 * Returns the positioning of this badge.
	 * 
	 * one of POSITION_TOP_LEFT, POSITION_TOP_RIGHT, POSITION_BOTTOM_LEFT,
	 * POSITION_BOTTOM_RIGHT.
	 * 
	 * @return badge positioning
	 */
	public int getBadgePosition() {
		return badgePosition;
	}

	/**
	 * Set the positioning of this badge.
	 * 
	 * @param layoutPosition
	 *            one of POSITION_TOP_LEFT, POSITION_TOP_RIGHT,
	 *            POSITION_BOTTOM_LEFT, POSITION_BOTTOM_RIGHT.
	 */
	public void setBadgePosition(int layoutPosition) {
		this.badgePosition = layoutPosition;
	}

	/**
	 * Returns the horizontal margin from the target View that is applied to
	 * this badge.
	 * 
	 * @return horizontal margin
	 */
	public int getHorizontalBadgeMargin() {
		return horizontalMargin;
	}

	/**
	 * Returns the vertical margin from the target View that is applied to this
	 * badge.
	 * 
	 * @return vertical margin
	 */
	public int getVerticalBadgeMargin() {
		return verticalMargin;
	}

	/**
	 * Set the horizontal/vertical margin from the target View that is applied
	 * to this badge.
	 * 
	 * @param badgeMargin
	 *            margin
	 */
	public void setBadgeMargin(int badgeMargin) {
		this.horizontalMargin = badgeMargin;
		this.verticalMargin = badgeMargin;
	}

	/**
	 * Returns the background color of this badge.
	 * 
	 * @return background color
	 */
	public int getBadgeBackgroundColor() {
		return backgroundColor;
	}

	public void setBadgeBackgroundColor(int badgeColor) {
		this.backgroundColor = badgeColor;
		// A default drawable already in place is replaced; a background set by the caller is kept,
		// and showBadge installs the new drawable while the view has none.
		boolean defaultShown = background != null && getBackground() == background;
		background = getDefaultBackground();
		if (defaultShown) {
			setBackgroundDrawable(background);
		}
	}

	/**
	 * Truncates, so 5 dp at density 1.5 gives 7 px.
	 */
	private int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(
		        TypedValue.COMPLEX_UNIT_DIP,
		        dp,
		        getResources().getDisplayMetrics());
	}
}
