/*
 * Lists per-minute call rates by country in a sticky-header list with a search field. On view
 * creation it resolves and lowercases the default currency code and calls updateList. updateList
 * reads rates stored locally on a new thread, or fetches them from the network if none are stored.
 * getTopCountries then queries and sorts the top countries and hands rates and countries to the
 * adapter on the UI thread, swapping the progress view for the text view. Typing filters the
 * adapter; the cancel button slides out, clears the search, hides the keyboard and moves focus to
 * the list. A currency returned through onActivityResult reloads the list.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belbelio.android.stickylist.ZalteriaHeadersListView;
import com.belbelio.android.ui.activity.CurrencySelectionActivity;
import com.belbelio.android.ui.adapter.CreditDetailListAdapter;
import com.belbelio.android.util.CurrencySymbols;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.vyke.VykeRates;

import java.util.ArrayList;
import java.util.Locale;

public class GlobalRateFragment extends BaseFragment {

	private ZalteriaTextView mCurrencyTV;
	private RelativeLayout mCurrencyLayout;
	private String mSelectedCurrency;
	/**
	 * Never changed here, so the adapter always receives 0.
	 */
	private float mAvailableAmount = 0f;
	private ZalteriaHeadersListView mZalteriaHeadersListView;
	private TextView mViewStubProgress;
	private TextView mViewStubText;
	private EditText searchText;
	private CreditDetailListAdapter mCreditDetailListAdapter;

	/**
	 * Written on the worker thread or in the network callback, and read later inside the UI
	 * runnable in getTopCountries.
	 */
	private VykeRates mPrices;

	/**
	 * Runs off the UI thread, called from updateList's thread or the network callback. mActivity
	 * is checked before the query and again after it; null at either point drops the result and
	 * leaves the progress view showing. A null country list does the same.
	 */
	private void getTopCountries(final boolean lowerDenomination) {
		Activity activity = this.mActivity;
		if (activity == null) {
			return;
		}

		final ArrayList list = InnerAPI.getContactsManager().queryTopCountries();
		if (list == null) {
			return;
		} else {
			// Sorted in place before it is posted, so the adapter receives the countries already
			// ordered.
			InviteHelper.sortCountries(list);
			if ((activity = this.mActivity) == null) {
				return;
			} else {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mCreditDetailListAdapter.setDetails(mPrices, list,lowerDenomination);
						mViewStubProgress.setVisibility(View.GONE);
						mViewStubText.setVisibility(View.VISIBLE);
					}
				});
			}
		}
	}
	private void hideKeyBoard() {
		InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(searchText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	private void initViewStub(View view) {
		// The stub is inflated once here. The progress view is visible at first, and the text view
		// stays hidden until loading finishes or fails.
		ViewStub viewStub = (ViewStub) view.findViewById(android.R.id.empty);
		View emptyView = viewStub.inflate();
		mViewStubProgress = (TextView) emptyView.findViewById(R.id.listview_viewstub_progress);
		mViewStubText = (TextView) emptyView.findViewById(R.id.listview_viewstub_text);
		mZalteriaHeadersListView.setEmptyView(viewStub);
		mViewStubText.setVisibility(View.GONE);
	}

	/**
	 * Must be called on the UI thread because it sets the label before starting the thread. For
	 * example, "usd" shows as "USD " followed by the per-minute string.
	 */
	private void updateList(final String currencyCode) {
		mCurrencyTV.setText(currencyCode.toUpperCase(Locale.ROOT) + " " + VykeUtils.getString(R.string.RATES_per_minute));
		new Thread() {
			@Override
			public void run() {
				VykeRates vr = InnerAPI.getVykeManager().getCallPricesForAllCountriesLocally(currencyCode);
				if (vr != null) { 
					mPrices = vr;
					getTopCountries(false);
				} else {
					// Network path. An error swaps the progress view for the text view without
					// setting any data; success stores the rates and continues like the local
					// path.
					InnerAPI.getVykeManager().getCallPricesForAllCountriesFromNetwork(currencyCode, new IAVykeModuleManager.GetCallPricesCallback() {

						@Override
						public void onError(int code, String message) {
							final Activity activity = mActivity;
							if (activity == null) {
								return;
							} else {
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										mViewStubProgress.setVisibility(View.GONE);
										mViewStubText.setVisibility(View.VISIBLE);
									}
								});
							}
						}

						@Override
						public void onSuccess(final VykeRates rates) {
							mPrices = rates;
							getTopCountries(false);
						}
					});
				}
			};
		}.start();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Compares resultCode, not requestCode, with the SelectCurrencyFragment constant, and
		// reads the extra under the key "currecny" exactly as spelled. data is assumed non-null
		// when the codes match.
		if (resultCode == SelectCurrencyFragment.INTENT_CURRENCY_SELECT) {
			mSelectedCurrency = (String) data.getSerializableExtra("currecny");
			updateList(mSelectedCurrency);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCreditDetailListAdapter = new CreditDetailListAdapter(activity, mAvailableAmount,true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.credit_detail_view, null);
		mZalteriaHeadersListView = (ZalteriaHeadersListView) view.findViewById(R.id.list);
		initViewStub(view);

		mCurrencyLayout = (RelativeLayout) view.findViewById(R.id.currency_main_layout);
		mCurrencyLayout.setVisibility(View.VISIBLE);
		mCurrencyTV = (ZalteriaTextView) view.findViewById(R.id.currency);
		mCurrencyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, CurrencySelectionActivity.class);
				// Request code 10 is not checked by onActivityResult, which looks only at
				// resultCode.
				startActivityForResult(intent, 10);
			}
		});
		// Hidden right after being made visible and wired up, so the currency row does not show.
		mCurrencyLayout.setVisibility(View.GONE);
		mZalteriaHeadersListView.setDivider(VykeUtils.getResources().getDrawable(R.color.list_item_header_color));
		mZalteriaHeadersListView.setAdapter(mCreditDetailListAdapter);
		mZalteriaHeadersListView.setTextFilterEnabled(true);

		final Button button = (Button)view.findViewById(R.id.btn_cancel);
		searchText = (EditText)view.findViewById(R.id.search_edittext);
		final Animation animFadeOut = AnimationUtils.loadAnimation(mActivity,
				R.anim.slide_right);

		// Only gaining focus slides the cancel button in, and the button becomes visible at the
		// end of the animation; losing focus does nothing.
		searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					Animation fadeIn = AnimationUtils.loadAnimation(mActivity, R.anim.slide_left);
					fadeIn.setAnimationListener(new Animation.AnimationListener() {

						public void onAnimationStart(Animation animation) {
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationEnd(Animation animation) {
							button.setVisibility(View.VISIBLE);
						}
					});
					button.startAnimation(fadeIn);
				}
			}
		});
		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence text, int start, int before,int count) {
				// Trimmed, non-empty text filters the adapter; empty or whitespace-only text
				// restores the full list through update(). For example, "  in " filters with "in".
				if (text.toString().trim().length()>0){
					mCreditDetailListAdapter.getFilter().filter(text.toString().trim());
				}else{
					mCreditDetailListAdapter.update();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {


			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		animFadeOut.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// Clearing the text runs the TextWatcher above, which restores the full list. Moving
			// focus to the list lets a later tap on the search field slide the button in again.
			public void onAnimationEnd(Animation animation) {
				button.setVisibility(View.GONE);
				searchText.setText("");
				hideKeyBoard();
				mZalteriaHeadersListView.requestFocus();
			} 
		});
		// Click Cancel button to cancel search
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				button.startAnimation(animFadeOut);
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}



	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		String currentCurrency = VykeUtils.getDefaultCurrencyCode();
		// The resolved code is lowercased here; updateList uppercases it again for the label.
		updateList(CurrencySymbols.resolveCurrencyCode(currentCurrency).toLowerCase(Locale.ROOT));
	}
}
