/*
 * A ListView whose rows can be swiped sideways to reveal a back view behind a front view, with the
 * per-row work done by a SwipeTouchListener. init reads the front and back view ids, builds that
 * listener with both-way swiping and close-on-scroll, and installs it as the touch and the scroll
 * listener. onInterceptTouchEvent judges each gesture as a horizontal swipe, handed to the
 * listener, or a vertical scroll, taken by the list. The public setters and item methods forward
 * to the listener.
 */
package com.belbelio.android.widget;

import androidx.core.view.ViewConfigurationCompat;
import androidx.core.view.MotionEventCompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belbelio.android.StyleableIds;
import com.wantok.vtl.R;

public class ZalteriaListView extends ListView {

	public static final int SWIPE_MODE_NONE = 0;
	public static final int SWIPE_MODE_FRONT = 1;
	public static final int SWIPE_MODE_BACK = 3;
	public static final int SWIPE_MODE_BOTH = 3;
	/**
	 * Gesture states: a gesture starts IDLE on down and becomes SWIPING or SCROLLING once it
	 * passes the slop.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_SWIPING = 1;
	private static final int STATE_SCROLLING = 2;
	public static final int SCROLL_STATE_IDLE = 0;

	private int touchState = STATE_IDLE;
	private float downX;
	private float downY;
	private int touchSlop;
	private SwipeTouchListener swipeTouchListener;
	private ScrollStateListener scrollStateListener;

	/**
	 * Replaced by the XML attributes whenever an AttributeSet is given, becoming 0 if the
	 * attribute is absent.
	 */
	int frontViewId = R.id.front;
	int backViewId = R.id.back;

	public ZalteriaListView(Context context, int swipeBackView, int swipeFrontView) {
		super(context);
		this.frontViewId = swipeFrontView;
		this.backViewId = swipeBackView;
		init(null);
	}

	public ZalteriaListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public ZalteriaListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(attrs);
	}

	/**
	 * Compares movement since the reference point with the paging slop, resetting that point on
	 * each switch. Vertical is checked second, so a diagonal move past the slop on both axes ends
	 * as SCROLLING: with slop 16, a move of (20, 18) gives SCROLLING.
	 */
	private void checkDirection(float x, float y) {
		int deltaX = (int) Math.abs(x - downX);
		int deltaY = (int) Math.abs(y - downY);
		int slop = touchSlop;
		boolean isHorizontal = (deltaX > slop);
		boolean isVertical = (deltaY > slop);
		if (isHorizontal == true) {
			touchState = STATE_SWIPING;
			downX = x;
			downY = y;
		}
		if (isVertical == true) {
			touchState = STATE_SCROLLING;
			downX = x;
			downY = y;
		}

	}

	private void init(AttributeSet attributeSet) {
		if (attributeSet != null) {
			TypedArray attrArray = getContext().obtainStyledAttributes(attributeSet,
					StyleableIds.Styleables.zalteriaListView);
			
			// Styleable index 1 holds the front id and index 0 the back id.
			frontViewId = attrArray.getResourceId(1, 0);
			backViewId = attrArray.getResourceId(0, 0);
			attrArray.recycle();
		}

		// The paging slop is larger than the ordinary touch slop, so small sideways jitter does
		// not start a swipe.
		touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(getContext()));

		swipeTouchListener = new SwipeTouchListener(this, frontViewId, backViewId);		
		swipeTouchListener.setLeftOffset(0);
		swipeTouchListener.setSwipeActionLeft(0);
		swipeTouchListener.setSwipeMode(SWIPE_MODE_BOTH);
		swipeTouchListener.setSwipeClosesAllItems(true);
		setOnTouchListener(swipeTouchListener);
		// The list keeps one OnScrollListener, so setting another would cut the swipe listener off
		// from scroll events.
		setOnScrollListener(swipeTouchListener.createScrollListener());
	}

	public void openItem(int position) {
		swipeTouchListener.openItemAt(position);
	}

	public void closeOpenItems() {
		swipeTouchListener.closeOpenItems();
	}

	public boolean isAnyItemOpen() {
		// Any nonzero value from hasOpenItems counts as an open item.
		if (swipeTouchListener.hasOpenItems() != 0) {
			return true;
		} else {
			return false;
		}

	}

	public void dismissItem(int position) {
		swipeTouchListener.openItemAt(position);
	}

	public int getSwipeActionLeft() {
		return swipeTouchListener.getSwipeActionLeft();
	}

	public void resetTouchState() {
		touchState = STATE_IDLE;
	}

	/**
	 * Once a swipe is under way, every event goes to the swipe listener and its result decides
	 * interception. DOWN is never intercepted, so rows still get taps; MOVE and UP are intercepted
	 * only after the gesture was judged a vertical scroll. When the list is disabled or not
	 * swipeable, default ListView interception applies.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = MotionEventCompat.getActionMasked(ev);
		float x = ev.getX();
		float y = ev.getY();
		if (isEnabled() && swipeTouchListener.isSwipeable()) {
			if (touchState == STATE_SWIPING) {
				return swipeTouchListener.onTouch(this, ev);
			} else if (action == MotionEvent.ACTION_DOWN) {
				// Lets the list record the down point for its own scroll handling; the result is
				// ignored.
				super.onInterceptTouchEvent(ev);
				swipeTouchListener.onTouch(this, ev);
				touchState = STATE_IDLE;
				downX = x;
				downY = y;
				return false;
			} else if (action == MotionEvent.ACTION_UP) {
				swipeTouchListener.onTouch(this, ev);
				if (touchState == STATE_SCROLLING) {
					return true;
				} else {
					return false;
				}
			} else if (action == MotionEvent.ACTION_MOVE) {
				checkDirection(x, y);
				if (touchState == STATE_SCROLLING) {
					return true;
				} else {
					return false;
				}
			} else if (action == MotionEvent.ACTION_CANCEL) {
				// Resets the state, then falls through to the default handling.
				touchState = STATE_IDLE;
			}

		}
		return super.onInterceptTouchEvent(ev);
	}

	public void setAnimationTime(long animationTime) {
		swipeTouchListener.setAnimationTime(animationTime);
	}

	public void setOffsetLeft(float offsetLeftPixels) {
		swipeTouchListener.setLeftOffset(offsetLeftPixels);
	}

	public void setScrollStateListener(ScrollStateListener listener) {
		// Kept here and also handed to the swipe listener.
		scrollStateListener = listener;
		if (swipeTouchListener != null) {
			swipeTouchListener.setListener(listener);
		}

	}

	public void setSwipeActionLeft(int swipeAction) {
		swipeTouchListener.setSwipeActionLeft(swipeAction);
	}

	public void setSwipeCloseAllItemsWhenMoveList(
			boolean swipeCloseAllItemsWhenMoveList) {
		swipeTouchListener.setSwipeClosesAllItems(swipeCloseAllItemsWhenMoveList);
	}

	public void setSwipeMode(int swipeMode) {
		swipeTouchListener.setSwipeMode(swipeMode);
	}

	/**
	 * The swipe state is resized now and whenever the adapter reports a change, so per-row state
	 * follows the row count; the adapter must be non-null.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		swipeTouchListener.ensureStateSize();
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				swipeTouchListener.ensureStateSize();
			}
		});
	}

	/**
	 * Implemented by callers that want to hear about the list's scroll state: flinging, idle or
	 * scrolling by touch.
	 */
	public static interface ScrollStateListener {
		public void scrollStateFling();

		public void scrollStateIdle();

		public void scrollStateTouchScroll();
	}
}
