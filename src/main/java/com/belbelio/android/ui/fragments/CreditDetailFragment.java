package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.TextView;

import com.belbelio.android.stickylist.ZalteriaHeadersListView;
import com.belbelio.android.ui.adapter.CreditDetailListAdapter;
import com.belbelio.android.util.CurrencySymbols;
import com.belbelio.android.util.VykeUtils;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.internal.innerapi.IAContactsManager.TopCountry;
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.vyke.VykeRates;

import java.util.ArrayList;
import java.util.Locale;

/**
 * How many minutes and SMS an amount buys in each country, top countries first, with a search
 * filter. CreditDetailActivity passes its extras on as arguments: INTENT_DATA_AVAILABLE_AMOUNT
 * (float) and INTENT_DATA_CURRENCY_CODE. Locally stored prices are used first, and the network
 * only when none exist.
 */
public class CreditDetailFragment extends BaseFragment {

	private ZalteriaHeadersListView mListView;
	private TextView mProgressView;
	private TextView mEmptyTextView;
	private EditText mSearchText;
	private CreditDetailListAdapter mCreditDetailListAdapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		float availableAmount = 0f;
		Bundle arguments = getArguments();
		if (arguments != null) {
			availableAmount = arguments.getFloat("INTENT_DATA_AVAILABLE_AMOUNT", 0f);
		}
		mCreditDetailListAdapter = new CreditDetailListAdapter(activity, availableAmount);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.credit_detail_view, container, false);
		mListView = (ZalteriaHeadersListView) view.findViewById(R.id.list);

		// The progress text shows until the rates are in or have failed to load.
		ViewStub viewStub = (ViewStub) view.findViewById(android.R.id.empty);
		View emptyView = viewStub.inflate();
		mProgressView = (TextView) emptyView.findViewById(R.id.listview_viewstub_progress);
		mEmptyTextView = (TextView) emptyView.findViewById(R.id.listview_viewstub_text);
		mEmptyTextView.setVisibility(View.GONE);
		mListView.setEmptyView(emptyView);

		// The currency is fixed by the caller, so there is no currency picker here.
		view.findViewById(R.id.currency_main_layout).setVisibility(View.GONE);
		mListView.setAdapter(mCreditDetailListAdapter);
		mListView.setTextFilterEnabled(true);

		mSearchText = (EditText) view.findViewById(R.id.search_edittext);
		mSearchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				// Blank text restores the full list with both sections.
				String query = text.toString().trim();
				if (query.length() > 0) {
					mCreditDetailListAdapter.getFilter().filter(query);
				} else {
					mCreditDetailListAdapter.update();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchText.setText("");
				mListView.requestFocus();
			}
		});
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle arguments = getArguments();
		String currencyCode = arguments == null ? null : arguments.getString("INTENT_DATA_CURRENCY_CODE");
		if (TextUtils.isEmpty(currencyCode)) {
			currencyCode = CurrencySymbols.resolveCurrencyCode(VykeUtils.getDefaultCurrencyCode());
		}
		// Rates are stored under the lower-cased code.
		loadRates(currencyCode.toLowerCase(Locale.ROOT));
	}

	private void loadRates(final String currencyCode) {
		new Thread() {
			@Override
			public void run() {
				VykeRates rates = InnerAPI.getVykeManager().getCallPricesForAllCountriesLocally(currencyCode);
				if (rates != null) {
					showRates(rates);
					return;
				}
				InnerAPI.getVykeManager().getCallPricesForAllCountriesFromNetwork(currencyCode,
						new IAVykeModuleManager.GetCallPricesCallback() {
							@Override
							public void onSuccess(VykeRates networkRates) {
								showRates(networkRates);
							}

							@Override
							public void onError(int code, String message) {
								showRates(null);
							}
						});
			}
		}.start();
	}

	/**
	 * Runs off the UI thread. Null rates (a network error) leave the list empty and swap the
	 * progress text for the empty text.
	 */
	private void showRates(final VykeRates rates) {
		ArrayList<TopCountry> topCountries = null;
		if (rates != null) {
			topCountries = InnerAPI.getContactsManager().queryTopCountries();
		}
		final ArrayList<TopCountry> countries = topCountries != null ? topCountries : new ArrayList<TopCountry>();
		final Activity activity = mActivity;
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (rates != null) {
					mCreditDetailListAdapter.setDetails(rates, countries, false);
				}
				mProgressView.setVisibility(View.GONE);
				mEmptyTextView.setVisibility(View.VISIBLE);
			}
		});
	}
}
