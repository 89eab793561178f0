/*
 * Implements a two-state switch as a CompoundButton whose thumb drawable slides across a track
 * drawable. The thumb offset is 0 when checked and the full scroll range when unchecked;
 * setChecked and onLayout reset it from the checked state, and dragging moves it. onMeasure must
 * record the view and thumb sizes before onLayout places the track and works out the scroll range.
 * onTouchEvent arms a drag on a touch near the thumb, follows the finger, and on release lets
 * finishDrag choose the final state from fling speed or thumb side. Other touches fall through to
 * CompoundButton, so a tap toggles as usual.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;

import com.belbelio.android.StyleableIds;
import com.wantok.vtl.R;

public class SwitchButton extends CompoundButton {

    private static final String CLASS_NAME = SwitchButton.class.getName();
    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    /**
     * Touch phases: IDLE has no drag, PENDING follows a down on the thumb until it moves past half
     * the touch slop, and DRAGGING moves the thumb.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PENDING = 1;
    private static final int STATE_DRAGGING = 2;

    private int viewWidth;
    private int viewHeight;

    private int thumbLeft;
    private int thumbTop;
    private int thumbRight;
    private int thumbBottom;
    private int thumbWidth;

    private Drawable thumbDrawable;
    private Drawable trackDrawable;
    private int thumbMargin;

    /**
     * Thumb offset in pixels from the left of the track's inner area, from 0 (checked) to
     * getThumbScrollRange() (unchecked).
     */
    private float thumbPosition = 0.0f;

    private int touchState;
    private int touchSlop;
    private float lastTouchX;
    private float lastTouchY;
    private int minFlingVelocity;
    /**
     * Fed every touch event, so finishDrag can read the fling speed at release.
     */
    private VelocityTracker velocityTracker = VelocityTracker.obtain();

    private final Rect trackPadding = new Rect();
    private final Rect thumbPadding = new Rect();
    /**
     * Reused in onDraw for reading clip bounds, so drawing does not allocate a Rect.
     */
    private final Rect tempRect = new Rect();

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.ZalteriaSwitchBtnAttr);
    }

    /**
     * Both drawables must come from the attributes or the default style, because their padding is
     * read straight away.
     */
    public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array
                = context.obtainStyledAttributes(attrs, StyleableIds.Styleables.switchButtonAttrs, defStyle, 0);
        thumbDrawable = array.getDrawable(2);
        trackDrawable = array.getDrawable(1);
        thumbMargin = array.getDimensionPixelSize(3, 0);

        trackDrawable.getPadding(trackPadding);
        thumbDrawable.getPadding(thumbPadding);
        array.recycle();

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();

        refreshDrawableState();
        // Sets thumbPosition from the current state; onLayout sets it again once the sizes are
        // known.
        setChecked(isChecked());
        setClickable(true);
    }

    private void setCheckedState(boolean checked) {
        setChecked(checked);
    }

    /**
     * Passes a copy of the event as ACTION_CANCEL to CompoundButton, so it drops its pressed state
     * and does not treat the lift as a click; the copy is recycled after use.
     */
    private void cancelTouch(MotionEvent event) {
        final MotionEvent cancelEvent = MotionEvent.obtain(event);
        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancelEvent);
        cancelEvent.recycle();
    }

    /**
     * Example with thumbLeft 0, thumbPosition 40.4, touchSlop 16 and thumbWidth 30: left = 0 + 40
     * - 16 = 24 and right = 24 + 30 + 16 = 70, so x must lie strictly between 24 and 70, and y
     * must lie above thumbBottom + 16 and below by no more than thumbTop - 16.
     */
    private boolean hitTestThumb(float touchX, float touchY) {
        final int top = thumbTop;
        final int touchSlop = this.touchSlop;

        final int left = thumbLeft + (int) (thumbPosition + 0.5f) - touchSlop;
        final int right = left + thumbWidth + touchSlop;
        final int bottom = thumbBottom + touchSlop;
        return touchX > left && touchX < right && touchY > top - touchSlop && touchY < bottom;
    }

    /**
     * Ends a drag on release or cancel. Only an ACTION_UP on an enabled view can change the state;
     * anything else restores the current state, which also snaps the thumb back.
     */
    private void finishDrag(MotionEvent event) {
        touchState = STATE_IDLE;

        final boolean commitChange = event.getAction() == MotionEvent.ACTION_UP && isEnabled();
        cancelTouch(event);

        final boolean newState;
        if (commitChange) {
            // Units of 1000 give the velocity in pixels per second, in the same units as
            // minFlingVelocity.
            velocityTracker.computeCurrentVelocity(1000);
            final float xVel = velocityTracker.getXVelocity();
            if (Math.abs(xVel) > minFlingVelocity) {
                newState = xVel > 0;
            } else {
                newState = getTargetCheckedState();
            }
            // A true target means the unchecked side (a rightward fling or a thumb past the
            // middle), so it is negated to get the checked value.
            setCheckedState(!newState);
        } else {
            setCheckedState(isChecked());
        }
    }

    /**
     * True when the thumb is at or past the middle of its range, the side used for unchecked; with
     * range 54, positions from 27 up count.
     */
    private boolean getTargetCheckedState() {
        return thumbPosition >= getThumbScrollRange() / 2;
    }

    /**
     * Example: viewWidth 100, thumbWidth 40, track padding 5 and 5, thumbMargin 2 gives 100 - 40 -
     * 10 + 4 = 54 px.
     */
    private int getThumbScrollRange() {
        if (trackDrawable == null) {
            return 0;
        } else {
            return viewWidth - thumbWidth - trackPadding.left - trackPadding.right + (thumbMargin * 2);
        }
    }

    @Override protected void drawableStateChanged() {
        super.drawableStateChanged();

        final int[] myDrawableState = getDrawableState();

        if (thumbDrawable != null) {
            thumbDrawable.setState(myDrawableState);
        }

        if (trackDrawable != null) {
            trackDrawable.setState(myDrawableState);
        }

        invalidate();
    }

    /**
     * Asks for one extra slot so the checked state can be merged in, letting state-list drawables
     * show the checked look.
     */
    @Override protected int[] onCreateDrawableState(int extraSpace) {
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    /**
     * Draws the track over the whole laid-out area, then the thumb at thumbPosition inside the
     * track padding. The clipping steps are saved and restored, so the thumb is drawn on the
     * unclipped canvas.
     */
    @Override protected void onDraw(Canvas c) {
        final int switchLeft = thumbLeft;
        final int switchTop = thumbTop;
        final int switchRight = thumbRight;
        final int switchBottom = thumbBottom;

        final int switchInnerLeft = switchLeft + trackPadding.left;
        final int switchInnerTop = switchTop + trackPadding.top;
        final int switchInnerRight = switchRight - trackPadding.right;
        final int switchInnerBottom = switchBottom - trackPadding.bottom;

        final int thumbRange = getThumbScrollRange();
        final int thumbPos = (int) (thumbPosition + 0.5f);

        final int thumbWidth = this.thumbWidth;

        final int cy = (switchInnerTop + switchInnerBottom) / 2;

        // Draw the switch
        int thumbLeft = thumbPos + switchInnerLeft;
        // Shifting left by the margin matches the 2 * thumbMargin that getThumbScrollRange adds,
        // so the thumb can reach thumbMargin past each padded edge.
        thumbLeft -= thumbMargin;
        int thumbRight = thumbLeft + thumbWidth;

        trackDrawable.draw(c);

        c.save();
        c.clipRect(switchInnerLeft, switchTop, switchInnerRight, switchBottom);

        if (getTargetCheckedState()) {
            c.save();
            c.translate(switchInnerRight, cy);

            if (c.getClipBounds(tempRect)) {
                tempRect.left += thumbPosition + (thumbWidth / 2);
                c.clipRect(tempRect);
            }

            c.restore();
            c.save();
            c.translate(switchInnerLeft, cy);

            if (c.getClipBounds(tempRect)) {
                tempRect.right -= thumbRange - thumbPosition + (thumbWidth / 2);
                c.clipRect(tempRect);
            }

            c.restore();
        } else {
            c.save();
            c.translate(switchInnerLeft, cy);

            if (c.getClipBounds(tempRect)) {
                tempRect.right -= thumbRange - thumbPosition + (thumbWidth / 2);
                c.clipRect(tempRect);
            }

            c.restore();
            c.save();
            c.translate(switchInnerRight, cy);

            if (c.getClipBounds(tempRect)) {
                tempRect.left += thumbPosition + (thumbWidth / 2);
                c.clipRect(tempRect);
            }

            c.restore();
        }

        c.restore();

        thumbDrawable.setBounds(thumbLeft, thumbTop, thumbRight, thumbBottom);
        thumbDrawable.draw(c);
    }

    /**
     * Spreads the thumb and track box over the full measured size, with left and top both 0. It
     * depends on onMeasure having set viewWidth and viewHeight.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        thumbBottom = viewHeight;
        thumbTop = thumbBottom - viewHeight;
        thumbRight = viewWidth;
        thumbLeft = thumbRight - viewWidth;
        // Recomputed here because the scroll range is only right once the size is known.
        thumbPosition = isChecked() ? 0 : getThumbScrollRange();
        trackDrawable.setBounds(thumbLeft, thumbTop, thumbRight, thumbBottom);
    }

    /**
     * Records the thumb's intrinsic width and the measured size for the range and layout math,
     * keeping whatever size CompoundButton measured.
     */
    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        thumbWidth = thumbDrawable.getIntrinsicWidth();
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        final int height = getMeasuredHeight();
        final int width = getMeasuredWidth();
        setMeasuredDimension(width, height);
    }

    /**
     * Every event goes to the velocity tracker first. Events that this drag logic does not consume
     * fall through to CompoundButton, which handles taps and clicks.
     */
    @Override public boolean onTouchEvent(MotionEvent ev) {
        velocityTracker.addMovement(ev);
        final int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                final float x = ev.getX();
                final float y = ev.getY();
                if (isEnabled() && hitTestThumb(x, y)) {
                    touchState = STATE_PENDING;
                    lastTouchX = x;
                    lastTouchY = y;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                switch (touchState) {
                    case STATE_PENDING:
                        final float x = ev.getX();
                        final float y = ev.getY();
                        // Half the touch slop is enough to turn a pending touch into a drag.
                        if (Math.abs(x - lastTouchX) > touchSlop / 2 ||
                                Math.abs(y - lastTouchY) > touchSlop / 2) {
                            touchState = STATE_DRAGGING;
                            if (getParent() != null) {
                                // Stops a scrolling parent from taking over the gesture while the
                                // thumb is dragged.
                                getParent().requestDisallowInterceptTouchEvent(true);
                            }
                            lastTouchX = x;
                            lastTouchY = y;
                            return true;
                        }
                        break;
                    case STATE_DRAGGING:
                        final float dx = ev.getX() - lastTouchX;
                        // The new offset is clamped to the scroll range: with thumbPosition 10, dx
                        // 50 and range 54 it becomes 54, and with dx -30 it becomes 0.
                        final float newPos = Math.max(0, Math.min(thumbPosition + dx, getThumbScrollRange()));
                        if (newPos != thumbPosition) {
                            thumbPosition = newPos;
                            lastTouchX = ev.getX();
                            invalidate();
                        }
                        return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (touchState == STATE_DRAGGING) {
                    finishDrag(ev);
                    return true;
                } else {
                    touchState = STATE_IDLE;
                    velocityTracker.clear();
                }
            }
        }

        // Also reached for a down away from the thumb and for a release without a drag, so those
        // act as ordinary clicks.
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Keeps the thumb in step with the state: 0 when checked, the full range when not, then
     * redraws.
     */
    @Override public void setChecked(boolean checked) {
        super.setChecked(checked);
        thumbPosition = checked ? 0 : getThumbScrollRange();
        invalidate();
    }

    public void setTrackDrawable(Drawable drawable) {
        trackDrawable = drawable;
        drawable.getPadding(trackPadding);
        // The new track takes the view's state now, and its bounds (and the thumb's range, which
        // its padding changes) in the layout this asks for.
        drawable.setState(getDrawableState());
        requestLayout();
    }

    /**
     * Reports the thumb and track as drawables this view shows, besides those CompoundButton
     * already handles.
     */
    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || who == thumbDrawable || who == trackDrawable;
    }
}
