/*
 * Shows a small count badge, a red oval with white text, either on its own or layered over another
 * view. When built with a target, attachToTarget wraps the target, or one tab of a TabWidget, in a
 * RelativeLayout that also holds the badge, which starts hidden; without a target the badge is
 * shown at once. Every show, hide and toggle call routes through showBadge or hideBadge, which
 * keep the visible flag that isShown and toggleBadge read. Position, margins and size reach the
 * view only when showBadge rebuilds the layout params, so setters take effect on the next show.
 * The count lives in the view's text, and adjustCount parses it back out.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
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
import android.widget.RelativeLayout;
import android.widget.TabWidget;

import com.belbelio.android.util.TypefaceCache;

public class BadgeView extends ZalteriaTextView {

	public static final int POSITION_TOP_LEFT = 1;

	public static final int POSITION_TOP_RIGHT = 2;

	public static final int POSITION_BOTTOM_LEFT = 3;

	public static final int POSITION_BOTTOM_RIGHT = 4;

	public static final int POSITION_CENTER = 5;

	private static final int DEFAULT_MARGIN_DP = 5;

	private static final int DEFAULT_PADDING_DP = 5;

	/**
	 * Same value as View.GONE.
	 */
	private static final int VISIBILITY_GONE = 8;

	private static final int DEFAULT_BADGE_POSITION = POSITION_TOP_RIGHT;

	private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#FF0000"); // Color: Red

    private static final int UNSET = -1;
	/**
	 * Cached default oval, built lazily by showBadge or rebuilt when the badge colour changes.
	 */
	private GradientDrawable background;

	/**
	 * Static, so these animations are shared by all badges; each new instance replaces both fades
	 * in initialize.
	 */
	private static Animation fadeInAnimation;

	private static Animation fadeOutAnimation;

	private Context context;

	private View target;

	private int position;

	private int verticalMargin;

	private int horizontalMargin;

	private int badgeColor;

	private int tabIndex;

	/**
	 * Tracks show and hide calls made through this class; isShown returns it instead of the
	 * framework's ancestor-based check.
	 */
	private boolean visible;
    /**
     * Pixel width and height given to the layout params; zero unless a size-taking constructor
     * sets it.
     */
    private int badgeSize;

    public BadgeView(Context context) {
		this(context, (AttributeSet) null, android.R.attr.textViewStyle);
	}

	public BadgeView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public BadgeView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, null, 0);
	}

    public BadgeView(Context context, View view, int badgeSize) {
        this(context, null, android.R.attr.textViewStyle, view, 0);
        // Assigned after the chained constructor has already run initialize, so this size applies
        // from the next showBadge call.
        this.badgeSize = badgeSize;
    }

    public BadgeView(Context context, int badgeSize) {
        this(context, (AttributeSet) null, android.R.attr.textViewStyle);
        // With no target, initialize has already shown the badge at size 0, so it is resized on
        // the next showBadge call.
        this.badgeSize = badgeSize;
    }

	public BadgeView(Context context, TabWidget tabWidget, int index) {
		this(context, null, android.R.attr.textViewStyle, tabWidget, index);
	}

	/**
	 * Every constructor ends here; target may be null, a TabWidget whose tab at tabIndex receives
	 * the badge, or any other view to wrap.
	 */
	public BadgeView(Context context, AttributeSet attrs, int defStyle, View target, int tabIndex) {
		super(context, attrs, defStyle);
		initialize(context, target, tabIndex);

	}

	/**
	 * Converts density-independent pixels to pixels and truncates: 5 dp gives 10 px at density 2.0
	 * and 7 px at density 1.5.
	 */
	private int dpToPx(final int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	/**
	 * Builds an oval filled with the current badgeColor; it stretches to whatever size the badge
	 * is laid out at.
	 */
	private GradientDrawable getDefaultBackground() {
		int r = dpToPx(8);

		float[] outerR = new float[]{r, r, r, r, r, r, r, r};

		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setColor(badgeColor);
		gradientDrawable.setShape(GradientDrawable.OVAL);

		RoundRectShape rr = new RoundRectShape(outerR, null, null);

		return gradientDrawable;
	}

	/**
	 * Hides at once and marks the badge as not visible; animate only controls whether anim is
	 * started.
	 */
	private void hideBadge(boolean animate, Animation anim) {
		setVisibility(VISIBILITY_GONE);
		if (animate) {
			startAnimation(anim);
		}
		visible = false;
	}

	private void initialize(Context context, View target, int tabIndex) {
		this.context = context;
		this.target = target;
		this.tabIndex = tabIndex;

		// Defaults are the top-right corner, 5 dp margins on both axes and a red fill.
		position = DEFAULT_BADGE_POSITION;
		verticalMargin = horizontalMargin = dpToPx(DEFAULT_MARGIN_DP);
		badgeColor = DEFAULT_BADGE_COLOR;
		setTypeface(Typeface.DEFAULT_BOLD);
		int paddingPx = dpToPx(DEFAULT_PADDING_DP);
		setTextColor(Color.WHITE);
		setTypeface(TypefaceCache.getRegularTypeface(), Typeface.NORMAL);

		// Reassigns the shared static fades, so badges created earlier also use these new objects.
		fadeInAnimation = new AlphaAnimation(0, 1);
		fadeInAnimation.setInterpolator(new DecelerateInterpolator());
		fadeInAnimation.setDuration(200);

		fadeOutAnimation = new AlphaAnimation(1, 0);
		fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
		fadeOutAnimation.setDuration(200);

		visible = false;

		// A badge with a target stays hidden until show is called; a standalone badge is shown
		// right away so it is visible once added to a layout.
		if (this.target != null) {
			attachToTarget(this.target);
		} else {
			show();
		}
	}

	/**
	 * Wraps the target in a RelativeLayout that also holds this badge.
	 */
	private void attachToTarget(View target) {
		// Read before any reparenting so the container can take over the target's exact layout
		// params.
		ViewGroup.LayoutParams targetParams = target.getLayoutParams();
		ViewParent parent = target.getParent();
		RelativeLayout container = new RelativeLayout(context);

		if (target instanceof TabWidget) {
			// the badge goes onto the tab view at the given index
			this.target = ((TabWidget) target).getChildTabViewAt(tabIndex);
			((ViewGroup) this.target).addView(container,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			setVisibility(VISIBILITY_GONE);
			container.addView(this);
		} else if (parent != null) {
			// The container takes the target's slot, index and layout params, then the target
			// moves inside it; the badge is added after the target so it draws on top.
			ViewGroup group = (ViewGroup) parent;
			int index = group.indexOfChild(target);
			group.removeView(target);
			group.addView(container, index, targetParams);
			container.addView(target);
			setVisibility(VISIBILITY_GONE);
			container.addView(this);
			group.invalidate();
		} else {
			((ViewGroup) target).addView(container,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// In this branch the target had no parent and itself hosts the container as a
			// ViewGroup; the badge starts hidden as in the other branches.
			setVisibility(VISIBILITY_GONE);
			container.addView(this);
		}
	}

	/**
	 * The default oval is applied only when the view has no background, so a background set from
	 * outside is kept.
	 */
	private void showBadge(boolean animate, Animation anim) {
		if (getBackground() == null) {
			if (background == null) {
				background = getDefaultBackground();
			}
			setBackgroundDrawable(background);
		}

		// Margins, position and badgeSize are read here, so earlier setter calls take effect now.
		updateLayoutParams();

		if (animate) {
			this.startAnimation(anim);
		}
		setVisibility(View.VISIBLE);
		setGravity(Gravity.CENTER);
		visible = true;
	}

	/**
	 * A null animation turns off animating for that direction even when animate is true.
	 */
	private void toggleBadge(boolean animate, Animation animIn, Animation animOut) {
		if (visible) {
			hideBadge((animate && (animOut != null)), animOut);
		} else {
			showBadge(animate && (animIn != null), animIn);
		}
	}

    /**
     * Starts from WRAP_CONTENT and then fixes both sides to badgeSize pixels; a position other
     * than the five constants matches no case and keeps zero margins.
     */
    private void updateLayoutParams() {

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.width = params.height = badgeSize;

	    switch (position) {
		    case POSITION_CENTER:
			    params.setMargins(0, 0, 0, 0);
			    break;
		    case POSITION_BOTTOM_LEFT:
			    params.setMargins(horizontalMargin, 0, 0, verticalMargin);
			    break;
		    case POSITION_TOP_LEFT:
			    params.setMargins(horizontalMargin, verticalMargin, 0, 0);
			    break;
		    case POSITION_TOP_RIGHT:
			    // Only this case adds a parent-alignment rule; the other cases place the badge
			    // with margins alone.
			    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			    params.setMargins(0, verticalMargin, horizontalMargin, 0);
			    break;
		    case POSITION_BOTTOM_RIGHT:
			    params.setMargins(0, 0, horizontalMargin, verticalMargin);
			    break;
	    }

        setLayoutParams(params);
	}

	/**
	 * Negates and delegates to adjustCount: with text "5", decrement(2) leaves "3".
	 */
	public int decrement(int amount) {
		return adjustCount(0 - amount);
	}

	public void hide() {
		hideBadge(false, null);
	}

	public void hideWithAnimation(Animation anim) {
		hideBadge(true, anim);
	}

	public int getBadgeBackgroundColor() {
		return badgeColor;
	}

	public int getBadgePosition() {
		return position;
	}

	public int getHorizontalBadgeMargin() {
		return horizontalMargin;
	}

	public View getTarget() {
		return target;
	}

	public int getVerticalBadgeMargin() {
		return verticalMargin;
	}

	public void hideWithFade(boolean animate) {
		hideBadge(animate, fadeOutAnimation);
	}

	@Override
	public boolean isShown() {
		return visible;
	}

	/**
	 * Treats null or non-numeric text as 0, adds amount with int arithmetic and writes the sum
	 * back as text: "9" plus 1 becomes "10", "new" plus 1 becomes "1", and results may go
	 * negative.
	 */
	public int adjustCount(int amount) {
		int value;
		CharSequence cs = getText();
		if (cs != null) {
			try {
				value = Integer.parseInt(cs.toString());
			} catch (NumberFormatException e) {
				value = 0;
			}
		} else {
			value = 0;
		}
		value += amount;
		setText(String.valueOf(value));
		return value;
	}

	/**
	 * Values are only stored; call show again to move the badge.
	 */
	public void setBadgeMargins(int horizontal, int vertical) {
		horizontalMargin = horizontal;
		verticalMargin = vertical;
	}

	public void show() {
		showBadge(false, null);
	}

	public void showWithAnimation(Animation anim) {
		showBadge(true, anim);
	}

	public void showWithFade(boolean animate) {
		showBadge(animate, fadeInAnimation);
	}

	public void toggle() {
		toggleBadge(false, null, null);
	}

	public void toggleWithAnimations(Animation animIn, Animation animOut) {
		toggleBadge(true, animIn, animOut);
	}

	public void toggleWithFade(boolean animate) {
		toggleBadge(animate, fadeInAnimation, fadeOutAnimation);
	}

	/**
	 * Rebuilds the cached oval, which showBadge uses only if the view has no background yet.
	 */
	public void setBadgeBackgroundColor(int badgeColor) {
		this.badgeColor = badgeColor;
		this.background = getDefaultBackground();
	}

	public void setBadgeMargin(int badgeMargin) {
		horizontalMargin = badgeMargin;
		verticalMargin = badgeMargin;
	}

	/**
	 * Expects one of the POSITION_ constants; it is applied on the next show.
	 */
	public void setBadgePosition(int position) {
		this.position = position;
	}

}
