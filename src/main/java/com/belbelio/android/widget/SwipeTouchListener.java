package com.belbelio.android.widget;

import androidx.core.view.MotionEventCompat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belbelio.android.util.VykeUtils;
import com.wantok.vtl.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Touch listener impl for the ListView
 * <p>
 * Constructor
 *
 * @param swipeFrontView front view Identifier
 * @param swipeBackView back view Identifier
 */
public class SwipeTouchListener  implements View.OnTouchListener {

	/**
	 * Current swipe mode
	 */
	private int swipeMode = 3;
	
	/**
	 * User action to be performed on the left swipe
	 */
	private int swipeActionLeft = 0;

	/**
	 * User action to be performed on the right swipe
	 */
	private int swipeActionRight = 0;

	/**
	 * Left swipe action restored by restoreSwipeAction
	 */
	private int savedSwipeAction = 0;


	/**
	 * Indicates if the list is being scrolled
	 */
	private boolean scrolling;
	
	/**
	 * Indicates if the swipe is in course
	 */
	private boolean swiping;

	/**
	 * Indicates if the swipe direction is to the right.
	 */
	private boolean swipingRight;

	/**
	 * Tracks the velocity of the current touch
	 */
	private VelocityTracker velocityTracker;

	/**
	 * Current type of swipe
	 */
	private int swipeState;

	/**
	 * If set to true, open items are closed when the list starts scrolling.
	 */
	private boolean swipeClosesAllItems = true;

	/**
	 * If set to true user actions are disallowed
	 */
	private boolean swipeDisabled;

	/**
	 * Raw X position where the touch started
	 */
	private float downX;

	private ZalteriaListView.ScrollStateListener listener;
	
	/**
	 * Stores the item view
	 */
	private View itemView;

	/**
	 * Stores the back view
	 */
	private View backView;

	/**
	 * Position of the touched item
	 */
	private int touchedPosition;

	/**
	 * The view with the front layout.
	 */
	private View frontView;

	/**
	 * The identifier of the front layout.
	 */
	private int frontViewId;

	/**
	 * The identifier of the back layout.
	 */
	private int backViewId;

	/**
	 * Stores the current swipe offset to the left. If you want the bubbling
	 * back to happen not against the border, but against a custom offset
	 * you can specify it.
	 */
	private float leftOffset;

	/**
	 * Width of the list, used as the full swipe distance.
	 */
	private int viewWidth;

	/**
	 * Stores the opened state of the items.
	 */
	private List<Boolean> opened;

	/**
	 * Stores the "open to the right" state of the items.
	 */
	private List<Boolean> openedRight;

	/**
	 * Stores the hit rect of the child being checked.
	 */
	private Rect hitRect;

	/**
	 * Minimum swipe distance.
	 */
	private int touchSlop;

	/**
	 * Touch behaviour: minimum fling velocity.
	 */
	private int minFlingVelocity;

	/**
	 * Touch behaviour: maximum fling velocity.
	 */
	private int maxFlingVelocity;

	/**
	 * Default animation duration.
	 */
	private long defaultAnimTime;

	/**
	 * Current animation duration.
	 */
	private long animTime;

	/**
	 * The ListView, to which swipe-touch is added
	 */
	private ZalteriaListView listView;

	
	class PositionedView implements Comparable<PositionedView> {
		public PositionedView(int position, View view) {
			this.position = position;
			this.view = view;
		}

		@Override
		public int compareTo(PositionedView other) {
			return other.position - this.position;
		}

		public int position;
		public View view;
	}

	/**
	 * opened and openedRight start empty and are indexed by adapter position. ensureStateSize must
	 * run once the adapter is set and whenever it grows, or get() throws IndexOutOfBoundsException
	 * on the first touch.
	 */
	public SwipeTouchListener(
			ZalteriaListView listView,
			int swipeFrontView,
			int swipeBackView) {
		swipeMode = 3;
		swipeActionLeft = 0;
		savedSwipeAction = 0;
		swipeClosesAllItems = true;
		swipeState = 3;

		swipeDisabled = false;
		frontViewId = swipeFrontView;
		backViewId = swipeBackView;

		hitRect = new Rect();
		leftOffset = 0;
		// While viewWidth is below 2, onTouch reloads it from the list width, so it picks up the
		// width once the list is laid out. A start of 1 also keeps the division in translateItem
		// from dividing by zero.
		viewWidth = 1;
		opened = new ArrayList<Boolean>();
		openedRight = new ArrayList<Boolean>();

		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		touchSlop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		defaultAnimTime = (listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime));;
		animTime = defaultAnimTime;
		this.listView = listView;
	}

	private void setBackView(View backView) {
		this.backView = backView;
	}

	private void setFrontView(View frontView) {
		this.frontView = frontView;
	}

	private void setItemView(View itemView) {
		this.itemView = itemView;
	}

	/**
	 * Close item
	 *
	 * @param view affected view
	 * @param position Position of view
	 */
	private void closeItemView(View view, final int position) {
		// No-op unless the item is open. Passing swap true makes animateSwipe toggle it.
		if (opened.get(position)) {
			animateSwipe(view, true, false, position);
		}
	}

	/**
	 * Closes all open items, then animates the given item
	 */
	private void animateSwipeAfterCloseAll(final View view, final boolean swap,
			final boolean swapRight, final int position) {
		// Does nothing unless swipeState is 0. Other visible open items are closed before this one
		// is animated.
		if (swipeState == 0) {

			closeOpenItems();
			animateSwipe(view, swap, swapRight, position);

		}
	}

	/**
	 * Create animation
	 *
	 * @param view affected view
	 * @param swap If view state should be changed
	 * @param swapRight If swap is true, this parameter tells if move is to the right or left
	 * @param position Position of view
	 */
	private void animateSwipe(
			final View view,
			final boolean swap,
			final boolean swapRight,
			final int position) {

		final int moveTo;

		// Swapping an open item closes it at 0. Swapping a closed one opens it to +viewWidth
		// (right) or -viewWidth + leftOffset (left). Without a swap, the item returns to its
		// current resting place. With viewWidth 720 and leftOffset 200, a left-open item rests at
		// -520.
		if (opened.get(position)) {
			if (swap) {
				moveTo = 0;

			} else {

				if (openedRight.get(position)) {
					moveTo = +viewWidth;

				} else {
					moveTo = (int) (-viewWidth + leftOffset);

				}

			}

		} else {
			if (swap) {
				moveTo = swapRight ? viewWidth : (int) (-viewWidth + leftOffset);

			} else {
				moveTo = 0;
			}
		}

		view.animate().translationX(moveTo).setDuration(animTime)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// opened flips only here, after the animation, so it holds the old state
						// while the item moves. openedRight changes only on opening and is read
						// only while opened is true.
						listView.resetTouchState();
						if (swap) {
							boolean aux = !opened.get(position);
							opened.set(position, aux);

							if (aux) {
								openedRight.set(position, swapRight);
							}
						}
						resetPendingView();
					}
				});
	}


	/**
	 * Open item
	 *
	 * @param view affected view
	 * @param position Position of view
	 */
	private void openItemView(View view, final int position) {
		if (!opened.get(position)) {
			animateSwipe(view, true, false, position);
		}
	}

	/**
	 * Resets pending item to it's original position
	 */
	private void resetPendingView() {
		if (touchedPosition != ListView.INVALID_POSITION) {
			frontView.setClickable(opened.get(touchedPosition));
			frontView.setLongClickable(opened.get(touchedPosition));
			frontView = null;
			backView = null;
			touchedPosition = ListView.INVALID_POSITION;
		}
	}


	/**
	 * Set custom animation time. -1 means auto animation time.
	 *
	 * @param animationTime
	 *            Animation time in milliseconds
	 */
	public void setAnimationTime(long animationTime) {
		// Zero and negative values, including -1, restore the platform short animation time.
		if (animationTime > 0) {
			animTime = animationTime;
		} else {
			animTime = defaultAnimTime;
		}
	}

	/**
	 * Set if Swipe is enabled or not
	 *
	 * @param enabled Whether or not to enable Swiping
	 */
	public void setSwipeEnabled(boolean enabled) {
		swipeDisabled = !enabled;
	}

	/**
	 * Sets the left offset of the swipe.
	 *
	 * @param leftOffset
	 *            The offset.
	 */
	public void setLeftOffset(float leftOffset) {
		this.leftOffset = leftOffset;
	}

	/**
	 * Set if all opened items will be closed when the list starts scrolling
	 *
	 * @param swipeClosesAllItemsWhenListMoves Whether or not to close opened items
	 */
	public void setSwipeClosesAllItems(boolean swipeClosesAllItemsWhenListMoves) {
		swipeClosesAllItems = swipeClosesAllItemsWhenListMoves;
	}

	/**
	 * Open item
	 *
	 * @param position Position of the item to open
	 */
	protected void openItemAt(int position) {
		// Valid only for a visible position, since getChildAt returns null outside the visible
		// range.
		openItemView(listView.getChildAt(position - listView.getFirstVisiblePosition())
				.findViewById(frontViewId), position);
	}

	/**
	 * Close item
	 *
	 * @param position Position of the item to close
	 */
	protected void closeItemAt(int position) {
		closeItemView(listView.getChildAt(position - listView.getFirstVisiblePosition())
				.findViewById(frontViewId), position);
	}

	/**
	 * Collapse pending item
	 *
	 * @param position Position of the item to collapse
	 * @return height of the collapsed view, or 0 if it is not visible
	 */
	protected int collapseItemAt(int position) {
		// The height is read before the collapse starts, so it is the row's full height.
		int firstVisiblePosition = listView.getFirstVisiblePosition();
		int lastVisiblePosition = listView.getLastVisiblePosition();
		View swipeView = listView.getChildAt(position - firstVisiblePosition);

		if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
			animateCollapse(swipeView, position, false);
			return swipeView.getHeight();
		} else {
			return 0;
		}

	}

	/**
	 * Close all opened items
	 */
	void closeOpenItems() {
		if (opened != null) {
			// Only visible rows are checked, so open items scrolled out of view keep their state.
			int start = listView.getFirstVisiblePosition();
			int end = listView.getLastVisiblePosition();

			for (int i = start; i <= end; i++) {
				if (opened.get(i)) {
					closeItemView(listView.getChildAt(i - start).findViewById(frontViewId), i);
				}
			}

		}
	}

	/**
	 * Check if there are any opened items
	 *
	 * @return 1 if there are opened items, 0 otherwise
	 */
	public int hasOpenItems() {
		if (opened != null) {
			int start = listView.getFirstVisiblePosition();
			int end = listView.getLastVisiblePosition();
            for (int i = start; i <= end; i++) {
                if (opened.get(i)) {
                    return 1;
                }
            }

		}
		return 0;
	}

	/**
	 * Sets the swipe mode
	 *
	 * @param swipeMode
	 */
	public void setSwipeMode(int swipeMode) {
		this.swipeMode = swipeMode;
	}

	/**
	 * Return if swiping is enabled
	 *
	 * @return true if the swipe mode allows swiping
	 */
	protected boolean isSwipeable() {
		// Every mode except 0 allows swiping.
		return swipeMode != 0;
	}


	public AbsListView.OnScrollListener createScrollListener() {

		return new AbsListView.OnScrollListener() {

			private boolean atTop = false;
			private boolean atBottom = false;

			@Override
	        public void onScroll(AbsListView view, int firstVisibleItem,
	                int visibleItemCount, int totalItemCount) {
				if (atTop) {
					atTop = !(firstVisibleItem == 1);
				} else {
					atTop = (firstVisibleItem == 0);
				}

				if (atBottom) {
					atBottom = !(firstVisibleItem + visibleItemCount == (totalItemCount - 1));
				} else {
					atBottom = (firstVisibleItem + visibleItemCount >= totalItemCount);
				}
	        }

			@Override
			public void onScrollStateChanged(final AbsListView absListView, int scrollState) {
				setSwipeEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
				if (swipeClosesAllItems && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					closeOpenItems();
				}

				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					scrolling = true;
					if (listener != null) { listener.scrollStateTouchScroll(); }
					setSwipeEnabled(false);
				}

				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					if (listener != null) { listener.scrollStateFling(); }
				}

				// Fling and touch scroll end here, so the rest runs only when the list comes to
				// rest.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {

					return;
				}

				scrolling = false;
				if (listener != null) { listener.scrollStateIdle(); }
				touchedPosition = AdapterView.INVALID_POSITION;

				listView.resetTouchState();
				// Swiping stays off for 500 ms after the list stops, and until then ACTION_MOVE
				// ignores drags.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						if (!scrolling) {
							setSwipeEnabled(true);
						}
					}
				}, 500);
			}
		};
	}

	
	public void translateItem(float deltaX) {
		float posX = frontView.getX();
		if (opened.get(touchedPosition)) {
			// For an open item, posX is shifted back by its open offset, so the sign tests below
			// compare against the closed position.
			posX += openedRight.get(touchedPosition) ? -viewWidth : viewWidth - leftOffset;
		}
		// When the drag crosses the closed position, the direction flips and swipeState takes the
		// action set for the new side.
		if (posX > 0 && !swipingRight) {
			swipingRight = !swipingRight;
			swipeState = swipeActionRight;
			backView.setVisibility(View.VISIBLE);
		}
		if (posX < 0 && swipingRight) {
			swipingRight = !swipingRight;
			swipeState = swipeActionLeft;
			backView.setVisibility(View.VISIBLE);
		}
		if (swipeState == 1) {
			// The whole item moves and fades out
			itemView.setTranslationX(deltaX);
            // Fades linearly to fully transparent at half the list width. With viewWidth 720, a
            // deltaX of 180 gives alpha 0.5, and 360 or more gives 0.
            final float alpha = Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX)/viewWidth));
            itemView.setAlpha(alpha);
		} else {
			frontView.setTranslationX(deltaX);
		}
	}

	/**
	 * Return the left swipe action
	 *
	 * @return
	 */
	public int getSwipeActionLeft() {
		return swipeActionLeft;
	}

	/**
	 * Return if the list is scrolling
	 *
	 * @return
	 */
	public boolean isScrolling() {
		return scrolling;
	}

	/**
	 * Animates to collapse an item after swiping
	 *
	 * @param target
	 *            The item view to be dismissed
	 * @param dismissPosition
	 *            The position of item
	 * @param doPendingDismiss
	 */
	protected void animateCollapse(final View target, final int dismissPosition,
			boolean doPendingDismiss) {
		final ViewGroup.LayoutParams lp = target.getLayoutParams();
	        // Shrinks the row's height to 1 px. Each frame writes the same LayoutParams back so
	        // the change triggers a new layout.
	        final ValueAnimator animator = ValueAnimator.ofInt(target.getHeight(), 1).setDuration(
	            animTime);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				lp.height = (Integer) valueAnimator.getAnimatedValue();
				target.setLayoutParams(lp);
			}
		});

		animator.start();
	}
	
	public void ensureStateSize() {
		if (listView.getAdapter() != null) {
			int count = listView.getAdapter().getCount();
			// Appends closed entries up to index count inclusive, keeping both lists the same
			// length. For 5 items and empty lists, this adds 6 entries. Entries are never removed.
			for (int i = opened.size(); i <= count; i++) {
				opened.add(false);
				openedRight.add(false);
			}
		}
	}

	@Override
	public boolean onTouch(View aListView, MotionEvent aMotionEvent) {
		if (!isSwipeable()) {
			return false;
		}

		if (viewWidth < 2) {
			viewWidth = listView.getWidth();
		}

		
		switch (MotionEventCompat.getActionMasked(aMotionEvent)) {
		case MotionEvent.ACTION_DOWN: {
			if (swipeDisabled && touchedPosition != AdapterView.INVALID_POSITION) {
				return false;
			}
			swipeState = 3;

			int childCount = listView.getChildCount();
			int[] listViewCoords = new int[2];
			listView.getLocationOnScreen(listViewCoords);
			// Hit rects are in list coordinates, so the raw screen position is shifted by the
			// list's screen location.
			int x = (int) aMotionEvent.getRawX() - listViewCoords[0];
			int y = (int) aMotionEvent.getRawY() - listViewCoords[1];
			View child;
			for (int i = 0; i < childCount; i++) {
				child = listView.getChildAt(i);
				child.getHitRect(hitRect);

				int childPosition = listView.getPositionForView(child);

				// dont allow swiping if this is on the header or footer or IGNORE_ITEM_VIEW_TYPE or enabled is false on the adapter
				boolean allowSwipe = listView.getAdapter().isEnabled(childPosition)
					&& listView.getAdapter().getItemViewType(childPosition) >= 0;

				if (allowSwipe && hitRect.contains(x, y)) {
					setItemView(child);
					setFrontView(child.findViewById(frontViewId));
					downX = aMotionEvent.getRawX();
					touchedPosition = childPosition;
					
					// On old platforms a touch on the delete button of an open item is handled here
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
						if (opened.get(touchedPosition)) {
							// Distance from the right screen edge. A touch closer than the delete
							// button width less 20 px clicks the delete container directly.
							int deltaXPos = VykeUtils.getScreenWidthPixels() - x;

								float deleteBtnWidth = VykeUtils.getResources().getDimension(R.dimen.list_item_delete_btn_width);
								if (deltaXPos < (deleteBtnWidth - 20)) {
									if (backViewId > 0) {
										child.findViewById(backViewId).findViewById(R.id.delete_btn_container).performClick();
										return true;
									}
								}
						}
					}

					frontView.setClickable(!opened.get(touchedPosition));
					frontView.setLongClickable(!opened.get(touchedPosition));
					velocityTracker = VelocityTracker.obtain();
					velocityTracker.addMovement(aMotionEvent);
					if (backViewId > 0) {
						setBackView(child.findViewById(backViewId));
					}
					break;
				}
			}
			// Every ACTION_DOWN is forwarded to the list and consumed. The list still handles taps
			// and scrolling, and this listener receives the rest of the gesture.
			aListView.onTouchEvent(aMotionEvent);
			return true;
		}

		case MotionEvent.ACTION_UP: {
			if (velocityTracker == null || !swiping || touchedPosition == AdapterView.INVALID_POSITION) {
				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
				break;
			}

			float deltaX = aMotionEvent.getRawX() - downX;
			velocityTracker.addMovement(aMotionEvent);
			// Velocities below are in pixels per second.
			velocityTracker.computeCurrentVelocity(1000);
			float velocityX = Math.abs(velocityTracker.getXVelocity());
			// In swipeMode 3 a rightward fling on a closed item is dropped, leaving only the
			// distance test.
			if (!opened.get(touchedPosition) && (swipeMode == 3) && velocityTracker.getXVelocity() > 0) {
				velocityX = 0;
			}
			float velocityY = Math.abs(velocityTracker.getYVelocity());
			boolean swap = false;
			boolean swapRight = false;
			
			// A fling counts only within the platform fling limits and when horizontal speed is
			// more than twice the vertical speed.
			if (minFlingVelocity <= velocityX && velocityX <= maxFlingVelocity && velocityY * 2 < velocityX) {

				boolean rightVelocity = (velocityTracker.getXVelocity() > 0);

				// A fling against the current drag direction, or further toward the side the item
				// is already open on, leaves the state unchanged.
				if (rightVelocity != swipingRight && swipeActionLeft != swipeActionRight) {
					swap = false;
				} else if (opened.get(touchedPosition) && openedRight.get(touchedPosition) && rightVelocity) {
					swap = false;
				} else if (opened.get(touchedPosition) && !openedRight.get(touchedPosition) && !rightVelocity) {
					swap = false;
				} else {
					swap = true;
					swapRight = rightVelocity;
				}

			} else {
				// Without a fling, the state toggles once the drag passes the delete button width
				// divided by 2.3. For a 120 px button that is about 52 px.
				if (Math.abs(deltaX) > VykeUtils.getResources().getDimension(R.dimen.list_item_delete_btn_width) / 2.3) {
					swap = true;
					swapRight = deltaX > 0;
				}
			}

			animateSwipeAfterCloseAll(frontView, swap, swapRight, touchedPosition);
			velocityTracker.recycle();
			velocityTracker = null;
			downX = 0;
			swiping = false;
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			if (velocityTracker == null || swipeDisabled || touchedPosition == AdapterView.INVALID_POSITION) {
				break;
			}

			velocityTracker.addMovement(aMotionEvent);
			velocityTracker.computeCurrentVelocity(1000);
			float velocityX = Math.abs(velocityTracker.getXVelocity());
			float velocityY = Math.abs(velocityTracker.getYVelocity());
			
			float deltaX = aMotionEvent.getRawX() - downX;
			float deltaMode = Math.abs(deltaX);
			
			// In swipeMode 3 a closed item may only be dragged left and an open one only right,
			// and a drag the other way counts as no movement. Mode 0 blocks all movement.
			if (swipeMode == 0 || (opened.get(touchedPosition)
					? swipeMode == 3 && deltaX < 0
					: swipeMode == 3 && deltaX > 0)) {
				deltaMode = 0;
			}
			// A swipe starts at most once per gesture, because swipeState stays 3 from ACTION_DOWN
			// until this branch changes it. The horizontal travel must pass the touch slop while
			// moving faster sideways than vertically.
			if (deltaMode > touchSlop && swipeState == 3) {
				if (velocityY < velocityX) {
					swiping = true;
					swipingRight = deltaX > 0;
					if (opened.get(touchedPosition)) {
						swipeState = 0;
					} else {
						if (swipingRight && swipeActionRight == 1) {
							swipeState = 1;
						} else if (!swipingRight && swipeActionLeft == 1) {
							swipeState = 1;
						} else {
							swipeState = 0;
						}
					}
					// The list must stop treating the gesture as a tap, long press or scroll. So
					// interception is disallowed, and the list gets a copy of the event as
					// ACTION_CANCEL.
					listView.requestDisallowInterceptTouchEvent(true);
					MotionEvent cancelEvent = MotionEvent.obtain(aMotionEvent);
					cancelEvent.setAction(MotionEvent.ACTION_CANCEL | (MotionEventCompat.getActionIndex(aMotionEvent) << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
					listView.onTouchEvent(cancelEvent);
				}
			}
			
			if (swiping && touchedPosition != AdapterView.INVALID_POSITION) {
				
				// An open item is dragged from its open resting position. For a left-open item
				// with viewWidth 720 and leftOffset 200, a 100 px drag right gives translation
				// -420.
				if (opened.get(touchedPosition)) {
					if (openedRight.get(touchedPosition)) {
						deltaX += viewWidth;
					} else {
						deltaX += -viewWidth + leftOffset;
					}
				}
				
				translateItem(deltaX);
				return true;
			}
			break;
		}
		}
		return false;
	}

	public void setListener(ZalteriaListView.ScrollStateListener listener) {
		this.listener = listener;
	}
	
	public void setSwipeActionLeft(int swipeActionLeft) {
		this.swipeActionLeft = swipeActionLeft;
	}

	protected void restoreSwipeAction() {
		swipeActionLeft = savedSwipeAction;
	}
}
