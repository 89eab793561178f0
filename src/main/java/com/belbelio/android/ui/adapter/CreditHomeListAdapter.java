/*
 * Shows top-up packages as rows, each with an add-credit button and an optional "view as minutes"
 * area whose visibility comes from a boolean resource. Tapping the button passes the package to
 * the action listener and sets AppState's credit-changed flag. Tapping the minutes area starts
 * CreditDetailActivity with the package description, its price parsed as a float, and the default
 * currency code. setPackages supplies the rows.
 */
package com.belbelio.android.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belbelio.android.app.AppState;
import com.belbelio.android.ui.activity.CreditDetailActivity;
import com.belbelio.android.util.CurrencySymbols;
import com.belbelio.android.util.StringUtils;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.j.ButtonDrawable;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.internal.innerapi.model.TopUpPackage;

import java.util.ArrayList;
import java.util.List;

public class CreditHomeListAdapter extends BaseAdapter {

	/**
	 * Starts empty, so the list shows nothing until setPackages is called.
	 */
	private List<TopUpPackage> mPackages = new ArrayList<TopUpPackage>();

	private Context mContext;

	private LayoutInflater mLayoutInflater;

	/**
	 * May be null, in which case button taps have no effect.
	 */
	private OnCreditAdapterActionListener mActionListener;

	public CreditHomeListAdapter(Context context,
			OnCreditAdapterActionListener actionListener) {
		mContext = context;
		mActionListener = actionListener;

		mLayoutInflater = LayoutInflater.from(context);
	}

	public interface OnCreditAdapterActionListener {
		void onSelected(TopUpPackage topUpPackage);
	}

	@Override
	public int getCount() {
		return mPackages.size();
	}

	@Override
	public Object getItem(int position) {
		return mPackages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates with a null root, which is why the lint warning is suppressed; as a result, the row
	 * root's layout_ attributes are not applied against the parent.
	 */
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(
					R.layout.credit_home_list_row, null);
			holder = new ViewHolder();

			holder.amountButton = (ZalteriaTextView) convertView
					.findViewById(R.id.btn_amount);
			holder.viewCredit = (ZalteriaTextView) convertView
					.findViewById(R.id.view_credit);
			holder.viewAsMinutesView = (RelativeLayout) convertView
					.findViewById(R.id.view_as_minutes_layout);
			holder.topLayout = (LinearLayout) convertView
					.findViewById(R.id.top_layout);
			// Each newly inflated row gets its own ButtonDrawable state background; recycled rows
			// keep the background set when they were first created.
			ButtonDrawable drawable = new ButtonDrawable(mContext, mContext
					.getResources().getColor(R.color.color_button_color));
			VykeUtils.setBackgroundCompat(holder.topLayout,
					drawable.getStateDrawable());

			holder.getFreeTextView = (ZalteriaTextView) convertView
					.findViewById(R.id.tv_getfree_amount);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Show minute rates based on the settings

		if (VykeUtils.getResources()
				.getBoolean(R.bool.SHOW_VIEW_AS_MIN_IN_CREDIT_LIST_ITEM)) {
			holder.viewAsMinutesView.setVisibility(View.VISIBLE);

		} else {
			holder.viewAsMinutesView.setVisibility(View.GONE);
		}

		TopUpPackage tup = mPackages.get(position);
		String addText = StringUtils.formatStringResource(
				R.string.CREDITS_add, tup.getDescription());
		holder.amountButton.setText(addText);
		// Both click listeners are rebuilt on every bind, because a recycled row must act on the
		// package at its current position.
		holder.viewAsMinutesView
				.setOnClickListener(new MinutesViewClickListener(tup));
		String viewMinutesText = StringUtils.formatStringResource(
				R.string.CREDITS_view_minutes, tup.getDescription());
		holder.viewCredit.setText(viewMinutesText);

		holder.topLayout.setOnClickListener(new CreditButtonClickListener(tup));

		return convertView;
	}

	/**
	 * Keeps the caller's list by reference, so later changes to that list appear after the next
	 * notifyDataSetChanged.
	 */
	public void setPackages(List<TopUpPackage> packages) {
		mPackages = packages;
		notifyDataSetChanged();
	}

	private static class ViewHolder {
		ZalteriaTextView amountButton;
		ZalteriaTextView viewCredit;
		RelativeLayout viewAsMinutesView;
		LinearLayout topLayout;
		ZalteriaTextView getFreeTextView;
	}

	/**
	 * Captures the price string and description when the row is bound; the price must parse as a
	 * float, or Float.parseFloat throws NumberFormatException during onClick.
	 */
	private class MinutesViewClickListener implements View.OnClickListener {
		private String mAvailableAmount;
		private String mDescription;

		public MinutesViewClickListener(TopUpPackage topUpPackage) {
			mAvailableAmount = topUpPackage.getPriceFromFES();
			mDescription = topUpPackage.getDescription();

		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, CreditDetailActivity.class);

			intent.putExtra("INTENT_DATA_TITLE", mDescription);
			intent.putExtra("INTENT_DATA_AVAILABLE_AMOUNT",
					Float.parseFloat(mAvailableAmount));
			intent.putExtra(
					"INTENT_DATA_CURRENCY_CODE",
					CurrencySymbols.resolveCurrencyCode(VykeUtils
							.getDefaultCurrencyCode()));

			mContext.startActivity(intent);

		}

	}

	private class CreditButtonClickListener implements View.OnClickListener {
		private TopUpPackage mTopUpPackage;

		public CreditButtonClickListener(TopUpPackage topUpPackage) {
			mTopUpPackage = topUpPackage;
		}

		/**
		 * The credit-changed flag is set only when a listener exists to receive the selected
		 * package.
		 */
		@Override
		public void onClick(View v) {
			if (mActionListener != null) {
				mActionListener.onSelected(mTopUpPackage);
				AppState.getInstance().setCreditChanged(true);
			}
		}
	}
}
