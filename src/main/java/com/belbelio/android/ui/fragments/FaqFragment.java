/*
 * Shows a list of FAQ topics for one of two screens, chosen by an enum ordinal in the arguments.
 * onCreateView builds the item list for that screen, and updateScreen inflates one clickable row
 * per item. Only the first Main item acts on a click: it opens SimpleDefaultActivity with
 * arguments for the HowItWorks screen.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.util.VykeUtils;
import com.wantok.vtl.R;

import java.util.ArrayList;

public class FaqFragment extends BaseFragment {
	private LinearLayout mCustomList;
	public static final String INTENT_DATA_SCREEN = "screen";

	/**
	 * Used when the fragment has no arguments.
	 */
	private FAQScreen mCurrentScreen = FAQScreen.Main;

	class Item {
		String name;
		int id;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Bundle bundle = getArguments();
		if (bundle != null) {
			// A missing key gives ordinal 0 (Main); the value must be a valid FAQScreen index or
			// the array lookup throws.
			int ord = bundle.getInt(INTENT_DATA_SCREEN, 0);
			mCurrentScreen = FAQScreen.values()[ord];
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ArrayList<Item> items = null;
		View view = inflater.inflate(R.layout.fragment_custom_list, null);
		mCustomList = (LinearLayout) view.findViewById(R.id.custom_list);

		if (mCurrentScreen == FAQScreen.Main) {
			items = getFAQHomeScreenItems();
		} else if (mCurrentScreen == FAQScreen.HowItWorks) {
			items = getHowItWorks();
		}

		updateScreen(items);

		return view;
	}

	private ArrayList<Item> getHowItWorks() {
		ArrayList<Item> items = new ArrayList<>();

		// Ids restart at 0 on each screen, so an id only identifies an item together with the
		// current screen.
		Item item = new Item();
		item.name = String.format(VykeUtils.getString(R.string.FAQ_htw_About_app), VykeUtils.getAppName());
		item.id = 0;
		items.add(item);

		item = new Item();
		item.name = VykeUtils.getString(R.string.FAQ_htw_technical_requirements);
		item.id = 1;
		items.add(item);

		return items;
	}

	/**
	 * Screens travel as ordinals, so reordering these constants changes which screen a stored int
	 * selects.
	 */
	public enum FAQScreen {
		Main,
		HowItWorks
	}

	private ArrayList<Item> getFAQHomeScreenItems() {
		ArrayList<Item> items = new ArrayList<>();
		Item item = new Item();
		item.name = VykeUtils.getString(R.string.FAQ_how_it_works);
		item.id = 0;
		items.add(item);


		item = new Item();
		item.name = VykeUtils.getString(R.string.FAQ_calling);
		item.id = 1;
		items.add(item);

		item = new Item();
		item.name = VykeUtils.getString(R.string.FAQ_messages);
		item.id = 2;
		items.add(item);

		item = new Item();
		item.name = String.format(VykeUtils.getString(R.string.FAQ_app_credits), VykeUtils.getAppName());
		item.id = 3;
		items.add(item);

		item = new Item();
		item.name = VykeUtils.getString(R.string.FAQ_hints_tips);
		item.id = 4;
		items.add(item);

		return items;
	}

	/**
	 * Clears any old rows first and skips null items; a null or empty list leaves the container
	 * empty.
	 */
	private void updateScreen(ArrayList<Item> items) {
		mCustomList.removeAllViews();
		if (items != null && items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				Item item = items.get(i);
				if (item != null) {
					View view = LayoutInflater.from(getActivity()).inflate(R.layout.row_name_with_right_arrow, null);
					TextView itemName = (TextView) view.findViewById(R.id.name);
					itemName.setText(item.name);
					view.setOnClickListener(new OnFaqItemClickListener(item));
					mCustomList.addView(view);
				}
			}
		}
	}

	/**
	 * Stores the screen as its ordinal, which onAttach reads back.
	 */
	public static Bundle getFaqBundle(FAQScreen screen) {
		Bundle bundle = new Bundle();
		bundle.putInt(FaqFragment.INTENT_DATA_SCREEN, screen.ordinal());

		return bundle;
	}

	class OnFaqItemClickListener implements View.OnClickListener {
		private Item mItem;

		public OnFaqItemClickListener(Item item) {
			mItem = item;
		}

		@Override
		public void onClick(View view) {
			// Both the screen and the id are checked because ids repeat across screens; every
			// other item's click does nothing.
			if (mCurrentScreen == FAQScreen.Main && mItem.id == 0) {
				Intent intent = SimpleDefaultActivity.getIntent(getActivity(), 37);
				intent.putExtras(getFaqBundle(FAQScreen.HowItWorks));
				startActivity(intent);
			}
		}
	}
}
