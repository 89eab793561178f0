package com.belbelio.android.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * SwipeRefreshLayout that checks several registered children, not one target, when deciding
 * whether a pull may start a refresh.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
   // Children which can initiate an upward scroll.
    private View[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @return Whether the given view can still scroll up.
     */
    
    private static boolean canViewScrollUp(View view) {
        boolean canScrollUp = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (view instanceof AbsListView) {
                AbsListView absListView = (AbsListView) view;

                // Scrollable when there are items and either the first visible item is not the
                // first one or the first child sits above the top padding.
                canScrollUp = absListView.getChildCount() > 0
                        && (absListView.getFirstVisiblePosition() > 0
                            || absListView.getChildAt(0).getTop() < absListView.getPaddingTop()
                        );
            } else {
                // Plain view: scrollable while it is scrolled away from the top
                canScrollUp = (view.getScrollY() > 0);
            }
        }
        else {
            // Direction -1 asks about scrolling up, toward the top of the content.
            canScrollUp = ViewCompat.canScrollVertically(view, -1);
        }

        return canScrollUp;
    }
    
    /**
     * Returning true blocks the refresh gesture, so with no registered children a refresh never
     * starts. Children that are null or not shown are skipped.
     */
    @Override
    public boolean canChildScrollUp() {
        // Refreshing is allowed only once a visible swipeable child has reached its top
        if (swipeableChildren != null && swipeableChildren.length > 0) {
            for (View child : swipeableChildren) {
                if (child != null && child.isShown() && !canViewScrollUp(child)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Set the children which can initiate an upward scroll, by view ID.
     */
    public void setSwipeableChildren(final int... ids) {
        // IDs are looked up once, here, so call this after the children exist. An ID that is not
        // found leaves a null slot.
        swipeableChildren = new View[ids.length];
        for (int i=0; i<ids.length; i++) {
            swipeableChildren[i] = findViewById(ids[i]);
        }
    }
}
