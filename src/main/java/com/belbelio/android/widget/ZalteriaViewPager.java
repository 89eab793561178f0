/*
 * A ViewPager whose swiping can be turned off: when paging is disabled, which is the default, it
 * neither intercepts nor consumes touches, so events reach its pages and no drag starts.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ZalteriaViewPager extends ViewPager {
	private boolean pagingEnabled = false;

	public ZalteriaViewPager(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (pagingEnabled) {
			return super.onInterceptTouchEvent(event);
		} else {
			// Returning false lets child views receive the whole gesture.
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (pagingEnabled) {
			return super.onTouchEvent(event);
		} else {
			return false;
		}
	}

	public void setPagingEnabled(boolean pagingEnabled) {
		this.pagingEnabled = pagingEnabled;
	}
}
