/*
 * Lists the account's top-up transaction history in a list fragment. onViewCreated shows a
 * progress dialog, sets up the action bar and the empty text, binds the adapter, and asks the SDK
 * account manager for the history. A non-empty returned list is shown at once, and the success
 * callback replaces the list on the UI thread. The adapter reads mTransactionList directly, so
 * that field is replaced and notifyDataSetChanged is called on the UI thread. Each row shows the
 * whole-number local amount, a bonus when positive, the currency and a relative time parsed from a
 * UTC timestamp.
 */
package com.belbelio.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belbelio.android.ui.activity.BaseActivity;
import com.belbelio.android.util.DateTextUtils;
import com.belbelio.android.util.ProgressDialogHelper;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.model.TransactionHistory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TransactionFragment extends BaseListFragment {
	/**
	 * Starts empty rather than null, so getCount returns 0 before any data arrives.
	 */
	private ArrayList<TransactionHistory> mTransactionList = new ArrayList<TransactionHistory>();
	private HistoryTransactionAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.transaction_fragment_layout, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		// Created in onCreate so that it exists before onViewCreated binds it to the list.
		mAdapter = new HistoryTransactionAdapter();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The dialog opens before the history request is made. The callback's success and error
		// paths, and the line after the request, each dismiss it.
		ProgressDialogHelper.showProgress(mActivity);
		BaseActivity baseActivity = (BaseActivity) getActivity();
		baseActivity.getSupportActionBar()
				.setDisplayHomeAsUpEnabled(true);
		baseActivity.setCustomTitle(VykeUtils.getString(R.string.PROFILE_transactions));
		baseActivity.getSupportActionBar().setIcon(
				VykeUtils.getResources().getDrawable(
						R.drawable.statusbar_icon));
		view.findViewById(R.id.contact_screen_viewstub_progress).setVisibility(View.GONE);
		TextView emptyView = (TextView) view
				.findViewById(R.id.contact_screen_viewstub_text);
		emptyView.setText(VykeUtils.getString(R.string.TRANSACTIONS_no_results));
		// getListView is available here because the list view already exists in onViewCreated.
		getListView().setAdapter(mAdapter);
		// Data can arrive two ways, as the return value of this call or later through onSuccess;
		// each assigns mTransactionList and notifies the adapter.
		ArrayList<TransactionHistory> tranHistories = InnerAPI.getAccountManager().getTransactionHistory(
				new Callbacks.SingleCallback<ArrayList<TransactionHistory>>() {
					@Override
					public void onSuccess(
							final ArrayList<TransactionHistory> result) {
						// Assigned and the adapter notified only on the UI thread.
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								mTransactionList = result;
								ProgressDialogHelper.dismissProgress();
								mAdapter.notifyDataSetChanged();
							}
						});
					}

					@Override
					public void onError(int errorCode, String errorMessage) {
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								ProgressDialogHelper.dismissProgress();
							}
						});
					}
				});
		// The SDK answers from its cache only and never calls back, so the dialog goes now.
		ProgressDialogHelper.dismissProgress();
		// A null or empty return leaves the current list unchanged, so the empty text stays until
		// onSuccess delivers rows.
		if (tranHistories != null && tranHistories.size() > 0) {
			mTransactionList = tranHistories;
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up button closes the whole host activity, not just this fragment.
			mActivity.finish();
			return true;
		default:
			return true;
		}
	}

	public class HistoryTransactionAdapter extends BaseAdapter {

		public HistoryTransactionAdapter() {
			mLayoutInflater = LayoutInflater.from(mActivity);
		}

		@Override
		public int getCount() {
			return mTransactionList.size();
		}

		@Override
		public Object getItem(int position) {
			return mTransactionList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A fresh holder is created on every call, but a recycled view replaces it with the
			// holder stored in its tag.
			ViewHolder holder = new ViewHolder();
			TransactionHistory transactionHistory = mTransactionList
					.get(position);
			if (view == null) {
				view = mLayoutInflater.inflate(R.layout.transaction_list_row,
						null);
				holder.amountTv = (ZalteriaTextView) view
						.findViewById(R.id.transaction_amount);
				holder.timeTv = (ZalteriaTextView) view
						.findViewById(R.id.transaction_time);
				holder.priceTv = (ZalteriaTextView) view
						.findViewById(R.id.transaction_price);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// The long casts drop any fraction. For example, a local amount of 10.75 and a bonus
			// of 2.5 show as "10 + 2" followed by the currency, and a bonus of 0 shows "10" alone.
			long calllocalAmount = (long) transactionHistory.getLocalAmount();
			long callBonus = (long) transactionHistory.getBonus();
			String amountText = calllocalAmount + "";
			if (callBonus > 0) {
				amountText = amountText + " + " + callBonus;
			}
			holder.amountTv.setText(amountText + " "
					+ transactionHistory.getLocalCurrency());
			// The price shows the local amount only, without the bonus.
			holder.priceTv.setText(calllocalAmount + " "
					+ transactionHistory.getLocalCurrency());
			try {
				// If parsing fails, the exception is caught here and the time view keeps whatever
				// text it had before.
				holder.timeTv.setText(getRelativeTime(transactionHistory
						.getTopupTime()));
			} catch (ParseException e) {
				
			}

			return view;
		}

		/**
		 * Caches the three text views of a row in the view's tag, so recycled rows skip
		 * findViewById.
		 */
		public class ViewHolder {
			ZalteriaTextView amountTv;
			ZalteriaTextView timeTv;
			ZalteriaTextView priceTv;
		}
	}

	/**
	 * Returns an empty string for a null or empty time. Otherwise it parses the "yyyy-MM-dd
	 * HH:mm:ss" pattern as UTC with an English locale, so the result does not depend on the
	 * device's zone or language. It passes epoch milliseconds to formatRelativeTime, and input in
	 * another shape throws ParseException to the caller.
	 */
	private CharSequence getRelativeTime(String time) throws ParseException {
		if (time == null || "".equalsIgnoreCase(time))
			return "";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date callTime = sdf.parse(time);
		return DateTextUtils.formatRelativeTime(mActivity,
				callTime.getTime());
	}
}
