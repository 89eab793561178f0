/*
 * Shows a searchable list of countries fetched from the account service and returns the tapped one
 * to the calling activity. updateList asks ZalteriaSDK for the supported countries while a
 * progress dialog is up; the callback moves to the UI thread, sorts the result and stores it in
 * mCountries, the full list that every search filters from. Each edit of the search field filters
 * mCountries by a lowercase substring match on name, ISD code and country code, and hands a sorted
 * copy to CountryAdapter. Tapping a row puts its CountryInfo in an Intent, sets it as the activity
 * result under INTENT_COUNTRY_SELECT and finishes the activity.
 */
package com.belbelio.android.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbelio.android.ui.activity.BaseActivity;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.ProgressDialogHelper;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaEditText;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.AccountService;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.model.CountryInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class SelectCountryFragment extends BaseListFragment 
{

	/**
	 * Passed to setResult as the result code, not as a request code, so the caller sees this value
	 * as resultCode in onActivityResult when a country was picked.
	 */
	public static final int INTENT_COUNTRY_SELECT = 101;

	private CountryAdapter mAdapter;
	/**
	 * Master list from the last successful fetch. It starts empty, so search finds nothing until
	 * the callback fills it. The adapter keeps its own copy.
	 */
	private ArrayList<CountryInfo> mCountries = new ArrayList<>();

	private ZalteriaEditText mSearchView;
	private ZalteriaButton mCancelButton;
	private LinearLayout mSearchLayout;

	/**
	 * Builds the text that search matches against: name, ISD code and country code joined by
	 * single spaces, so typing part of any one of the three finds the country. The capacity of 100
	 * is only the builder's starting size.
	 */
	private String getCountryString(CountryInfo contyinfo) {
		return new StringBuilder(100).append(contyinfo.getName()).append(" ").append(contyinfo.getIsdCode())
				.append(" ").append(contyinfo.getCountryCode()).toString();
	}

	/**
	 * Uses the search field's window token, so onCreateView must have run. HIDE_NOT_ALWAYS leaves
	 * the keyboard up if it was shown with SHOW_FORCED.
	 */
	private void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Sorts in place by the localized country name derived from the country code, not by
	 * getName(); see CountryComparator.
	 */
	private void sortAccordingToCountry(ArrayList<CountryInfo> sortList) {
		CountryComparator comparator = new CountryComparator();
		Collections.sort(sortList, comparator);
	}

	/**
	 * The fetch is asynchronous. The progress dialog is shown here and dismissed in either
	 * callback, and both callbacks post to the UI thread before touching views.
	 */
	private void updateList() {
		ProgressDialogHelper.showProgress(getActivity());
		ZalteriaSDK.getAccountManager().getSupportedCountries(
				new AccountService.CountriesCallback() {
		
					@Override
					public void onError(final int errcode, final String errText) {
						
						//Safe to modify view on UI Thread
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								// On failure only the dialog is dismissed, so mCountries and the
								// visible list keep their previous contents.
								ProgressDialogHelper.dismissProgress();


							}
						});

					}
		
					@Override
					public void onSuccess(final ArrayList<CountryInfo> countries) {
						
						//Safe to modify view on UI Thread
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ProgressDialogHelper.dismissProgress();

								// Sort Countries
								sortAccordingToCountry(countries);

								// The master list is replaced first so later searches filter the
								// fresh data. Text already in the search field is not reapplied,
								// so the full list shows until the next edit.
								mCountries = countries;
								mAdapter.setList(mCountries);
							}
						});

					}
				});

		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Without this the home/up item would not reach onOptionsItemSelected.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		
		// Created before any view and kept across view recreation. Its inflater comes from
		// mActivity, so mActivity must already be set here.
		mAdapter = new CountryAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.activity_select_country, null);
		mSearchView = (ZalteriaEditText) view.findViewById(R.id.search_edittext);
		mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Send and Done only close the keyboard and return true to consume the action. Any
				// other action returns false and gets the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEND ||
						actionId == EditorInfo.IME_ACTION_DONE)
				{
					VykeUtils.hideKeyboard(mActivity, mSearchView);
					return true;
				}
				return false;
			}
		});

		mCancelButton = (ZalteriaButton) view.findViewById(R.id.btn_cancel);
		// The clear button starts hidden; the text watcher shows it once text is entered.
		mCancelButton.setVisibility(View.GONE);
		mSearchLayout = (LinearLayout) view.findViewById(R.id.searchView);


		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				mActivity.finish();
				break;
			default:
				break;
		}

		// Returns true for every item, so no item is passed on to other handlers. Only home closes
		// the screen.
		return true;
	}

	@Override
	public void onResume() 
	{
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		BaseActivity baseActivity = (BaseActivity) getActivity();
		baseActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		baseActivity.setCustomTitle(VykeUtils.getString(R.string.COUNTRYPICKER_title));

		Drawable statusbarIcon = VykeUtils.getResources().getDrawable(R.drawable.statusbar_icon);
		baseActivity.getSupportActionBar().setIcon(statusbarIcon);


		getListView().setAdapter(mAdapter);

		mSearchView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The edit replaced before characters with count new ones. Zero replaced by zero
				// changes nothing. A pure deletion that leaves the field empty hides the clear
				// button, and any insertion shows it if it is hidden.
				if (count == 0 && before == 0) {
					return;
				} else if(count == 0) {
					if(s.length() == 0 && mCancelButton.getVisibility() == View.VISIBLE) {
						mCancelButton.setVisibility(View.GONE);
					}
				} else if(mCancelButton.getVisibility() == View.GONE) {
					mCancelButton.setVisibility(View.VISIBLE);
				}

				// Empty text restores the full list instead of filtering it.
				if(TextUtils.isEmpty(s)) {
					mAdapter.setList(mCountries);
					return;
				}

				// Both sides are lowercased with the default locale, so case is ignored. For
				// example, typing 44 matches every country whose name, ISD code or country code
				// contains 44.
				String key = s.toString().toLowerCase();

				ArrayList<CountryInfo> list = new ArrayList<CountryInfo>();
				CountryInfo contyinfo;
				String searchStr;
				// Filters from mCountries rather than from the shown list, so deleting characters
				// widens the results again.
				for (int i = 0; i < mCountries.size(); i++) {
					contyinfo = mCountries.get(i);
					searchStr = getCountryString(contyinfo).toLowerCase();
					if (searchStr.contains(key)) {
						list.add(contyinfo);
					}
				}

				// Sort Countries
				sortAccordingToCountry(list);
				// setList copies into the adapter's own list, so mCountries stays unfiltered.
				mAdapter.setList(list);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text fires the watcher, which restores the full list. The button
				// is also hidden directly here.
				mSearchView.setText("");
				mCancelButton.setVisibility(View.GONE);
				hideKeyBoard();
				getListView().setVisibility(View.VISIBLE);
				getListView().requestFocus();
			}
		});

		// The fetch runs each time the view is created, after the adapter and the watcher are in
		// place.
		updateList();
	}


	/**
	 * Shows its own list, which changes only through setList, so filtering never alters
	 * mCountries. Item ids are simply positions.
	 */
	public class CountryAdapter extends BaseAdapter 
	{
		private LayoutInflater mLayoutInflator;
		private ArrayList<CountryInfo> mCountryList = new ArrayList<CountryInfo>();

		public CountryAdapter() 
		{
			mLayoutInflator = LayoutInflater.from(mActivity);
		}

		public class ViewHolder 
		{
			TextView numberTv;
			ImageView rightImv;
		}

		@Override
		public int getCount() 
		{
			return mCountryList.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return mCountryList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) 
		{
			// A fresh holder is made on every call, but it is replaced by the tag when a row is
			// recycled. Either way the row is rebound below.
			SelectCountryFragment.CountryAdapter.ViewHolder holder = new SelectCountryFragment.CountryAdapter.ViewHolder();
			View view = convertView;

			if (view == null) 
			{
				view = mLayoutInflator.inflate(R.layout.country_list_row, null);
				holder.numberTv = (TextView) view.findViewById(R.id.tv_country_name);
				holder.rightImv = (ImageView) view.findViewById(R.id.img_country_image);
				view.setTag(holder);
			}
			else
			{
				holder = (SelectCountryFragment.CountryAdapter.ViewHolder) view.getTag();
			}

			CountryInfo country = mCountryList.get(position);
			holder.numberTv.setText(country.getName());
			holder.rightImv.setImageResource(VykeUtils.getCountryFlagResId(country.getCountryCode()));

			// A new listener is made on every bind, so a recycled row always returns the country
			// it currently shows.
			View.OnClickListener listener = new OnCountryItemClickListener(country);
			view.setOnClickListener(listener);

			return view;
		}

		/**
		 * Clears and then copies the given list, so the adapter never keeps or changes the
		 * caller's list.
		 */
		public void setList(ArrayList<CountryInfo> list) {
			mCountryList.clear();
			mCountryList.addAll(list);
			notifyDataSetChanged();
		}

		public class OnCountryItemClickListener implements View.OnClickListener 
		{

			private CountryInfo mCountry;

			public OnCountryItemClickListener(CountryInfo country) {
				mCountry = country;
			}

			@Override
			public void onClick(View v) 
			{
				Intent ret = new Intent();
				// The country goes in the extra named country. putExtra accepts it only because
				// CountryInfo is Parcelable or Serializable.
				ret.putExtra("country", mCountry);
				mActivity.setResult(INTENT_COUNTRY_SELECT, ret);

				mActivity.finish();
			}

		}
	}

	private class CountryComparator implements Comparator<CountryInfo> {
		@Override
		public int compare(CountryInfo lhs, CountryInfo rhs) {
			// If either side has no country code the pair counts as equal, so such entries get no
			// ordering against the others.
			if (TextUtils.isEmpty(lhs.getCountryCode()) || TextUtils.isEmpty(rhs.getCountryCode())) {
				return 0;
			}
			// Compares country names shown in the default locale, e.g. codes DE and FR are ordered
			// by their localized names, not by the codes or by getName().
			Locale locale1 = new Locale("", lhs.getCountryCode());
			Locale locale2 = new Locale("", rhs.getCountryCode());
			return locale1.getDisplayCountry().compareTo(locale2.getDisplayCountry());
		}
	}

}
