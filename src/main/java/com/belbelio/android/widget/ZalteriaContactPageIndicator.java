/*
 * Builds a horizontal row of equal-width tab buttons from a ViewPager's adapter and keeps the
 * highlighted tab in step with the pager. setUpWithPagerAt stores the pager and host fragment,
 * registers this view as the pager's page-change listener, rebuilds the tabs, then moves the pager
 * to the requested page. A tab click sets the pager's current item, which comes back through
 * onPageSelected to updateSelection. That method marks the matching tab selected and tells the
 * host fragment, if it implements TabChangeListener. One-pixel separators in the theme base colour
 * sit between adjacent tabs.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.VykeUtils;
import com.wantok.vtl.R;

import java.util.ArrayList;

public class ZalteriaContactPageIndicator extends LinearLayout implements
		ViewPager.OnPageChangeListener {

	/**
	 * Holds only the tab buttons, in page order; separators are added to the layout but never to
	 * this list.
	 */
	private ArrayList<View> tabViews = new ArrayList<View>();
	private ViewPager viewPager;
	private Context context;
	private int separatorColor;
	private LayoutInflater inflater = null;
	/**
	 * Last position marked selected, written by updateSelection and setUpWithPagerAt.
	 */
	private int selectedPosition = 0;
	/**
	 * Notified of selection changes only when it implements TabChangeListener.
	 */
	private Fragment hostFragment;

	public ZalteriaContactPageIndicator(Context context) {
		this(context, null);
	}

	/**
	 * Discards all children and creates one tab per adapter page, so the pager needs an adapter
	 * first. For three pages the children become tab, separator, tab, separator, tab, because a
	 * separator follows every tab but the last.
	 */
	private void rebuildTabs() {
		removeAllViews();
		tabViews.clear();
		if (viewPager == null) {
			return;
		}
		for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
			// Inflated without a parent, so the XML root's layout params are dropped; the weighted
			// params set below replace them.
			ZalteriaButton tabView = (ZalteriaButton) inflater.inflate(R.layout.tab_fixed, null);
			// A fresh drawable per tab, so each tab's own selected state drives its background.
			VykeUtils.setBackgroundCompat(tabView, getColorState());
			CharSequence pageTitle = viewPager.getAdapter().getPageTitle(i);
			// Null or empty titles are passed through unchanged.
			if (!TextUtils.isEmpty(pageTitle)) {
				pageTitle = pageTitle.toString().toUpperCase();
			}
			tabView.setText(pageTitle);
			// Width 0 with weight 1 splits the space left after the one-pixel separators equally
			// among the tabs.
			LayoutParams params = new LayoutParams(0,
					LayoutParams.WRAP_CONTENT, 1.0f);
			tabView.setLayoutParams(params);
			addView(tabView);
			tabViews.add(tabView);
			if (i != viewPager.getAdapter().getCount() - 1) {
				addView(getSeparator());
			}
			// Copied into a final local so each click listener captures its own iteration's index.
			final int tabPositionIndex = i;
			tabView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(tabPositionIndex);
				}
			});
		}
		// Highlights the tab of the pager's current page, which also notifies the host.
		updateSelection(viewPager.getCurrentItem());
	}

	/**
	 * Counts only ZalteriaButton children, so separators don't shift the index. With tabs and
	 * separators interleaved, child 2 is tab 1.
	 */
	private void updateSelection(int position) {
		// The host hears the position being selected.
		if (hostFragment instanceof TabChangeListener) {
			((TabChangeListener) hostFragment).onTabChange(position);
		}

		int index = 0;
		for (int i = 0; i < (getChildCount()); i++) {
			if (getChildAt(i) instanceof ZalteriaButton) {
				getChildAt(i).setSelected(index == position);
				// When position is past the last tab, every tab is deselected and selectedPosition
				// keeps its old value.
				if (index == position) {
					selectedPosition = position;
				}
				index++;
			}
		}

	}

	/**
	 * Maps every combination of focused and pressed to a colour chosen only by the selected state:
	 * selected gets contact_tab_color, unselected gets contact_tab_stack_color. All eight
	 * combinations are listed, so focus and press never change the look.
	 */
	@SuppressWarnings("deprecation")
	private Drawable getColorState() {
		int tabPressColor = VykeUtils.getColorById(R.color.contact_tab_color);
		int selectedTabColor = VykeUtils.getColorById(R.color.contact_tab_stack_color);
		ColorDrawable pressedState = new ColorDrawable(tabPressColor);
		ColorDrawable unpressedState = new ColorDrawable(selectedTabColor);
		StateListDrawable states = new StateListDrawable();
		// A negated attribute id matches when that state is absent.
		int[] idleUnselected = { -android.R.attr.state_focused,
				-android.R.attr.state_pressed, -android.R.attr.state_selected };

		int[] idleSelected = { -android.R.attr.state_focused,
				-android.R.attr.state_pressed, android.R.attr.state_selected };

		int[] focusedUnselected = { android.R.attr.state_focused,
				-android.R.attr.state_pressed, -android.R.attr.state_selected };

		int[] focusedSelected = { android.R.attr.state_focused,
				-android.R.attr.state_pressed, android.R.attr.state_selected };

		int[] pressedUnselected = { -android.R.attr.state_focused,
				android.R.attr.state_pressed, -android.R.attr.state_selected };

		int[] pressedSelected = { -android.R.attr.state_focused,
				android.R.attr.state_pressed, android.R.attr.state_selected };

		int[] focusedPressedUnselected = { android.R.attr.state_focused,
				android.R.attr.state_pressed, -android.R.attr.state_selected };

		int[] focusedPressedSelected = { android.R.attr.state_focused,
				android.R.attr.state_pressed, android.R.attr.state_selected };

		states.addState(idleUnselected, unpressedState);
		states.addState(idleSelected, pressedState);
		states.addState(focusedUnselected, unpressedState);
		states.addState(focusedSelected, pressedState);
		states.addState(pressedUnselected, unpressedState);
		states.addState(pressedSelected, pressedState);
		states.addState(focusedPressedUnselected, unpressedState);
		states.addState(focusedPressedSelected, pressedState);

		return states;
	}

	/**
	 * One pixel wide and full height, placed between adjacent tabs.
	 */
	private View getSeparator() {
		View separator = new View(context);
		LayoutParams params = new LayoutParams(1, LayoutParams.MATCH_PARENT);
		separator.setLayoutParams(params);
		separator.setBackgroundColor(separatorColor);
		return separator;

	}

	public void setUpWithPager(Fragment hostFragment, ViewPager pager) {
		setUpWithPagerAt(hostFragment, pager, 0);
	}

	/**
	 * Rebuilds the tabs for the pager's current page, then jumps to position; the new page reaches
	 * updateSelection through onPageSelected.
	 */
	public void setUpWithPagerAt(Fragment hostFragment, ViewPager pager,
			int position) {
		this.viewPager = pager;
		this.hostFragment = hostFragment;
		this.viewPager
				.setOnPageChangeListener(this);
		if (viewPager != null) {
			rebuildTabs();
		}
		selectedPosition = position;
		viewPager.setCurrentItem(position);
	}
	
	/**
	 * Fires for swipes and for setCurrentItem calls made by tab clicks.
	 */
	@Override
	public void onPageSelected(int position) {		
		updateSelection(position);
	}

	/**
	 * Scroll progress is ignored; the highlight changes only when a page is selected.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}	

	public ZalteriaContactPageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Each constructor ends here, fixing the horizontal orientation and caching the inflater and
	 * separator colour that rebuildTabs uses.
	 */
	public ZalteriaContactPageIndicator(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs);
		this.context = context;
		separatorColor = ThemeManager.getThemeBaseColor();
		inflater = LayoutInflater.from(this.context);
		setOrientation(HORIZONTAL);
	}
	
	/**
	 * Lets the host fragment learn each newly selected position, including the one marked at the
	 * end of rebuildTabs.
	 */
	public interface TabChangeListener{
		public void onTabChange(int position);
	}
}
