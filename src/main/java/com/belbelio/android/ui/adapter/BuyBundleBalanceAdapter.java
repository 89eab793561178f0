/*
 * Backs a list of CreditBundle rows, each showing a country flag, a remaining and an original
 * allowance, and an expiry date. setValues replaces the whole list and notifies observers. getView
 * reuses recycled rows through a ViewHolder stored as the row's tag and fills them from the bundle
 * at that position. The bundle's type decides which allowance is shown. Other types fall back to
 * the first allowance that has something left among minutes, SMS and data.
 */
package com.belbelio.android.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelio.android.util.DateTextUtils;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.internal.innerapi.vyke.CreditBundle;

import java.util.ArrayList;

public class BuyBundleBalanceAdapter extends BaseAdapter {

	private LayoutInflater mLayoutInflater;
	/**
	 * Starts empty and is only refilled in setValues, so the adapter never holds a null list.
	 */
	private ArrayList<CreditBundle> mBalanceBundles = new ArrayList<CreditBundle>();

	public BuyBundleBalanceAdapter(final Context context) {
		mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mBalanceBundles.size();
	}

	@Override
	public Object getItem(final int pos) {
		return mBalanceBundles.get(pos);
	}

	@Override
	public long getItemId(final int pos) {
		return pos;
	}

	@Override
	public View getView(final int pos, final View view, final ViewGroup parent) {
		final CreditBundle creditBalanceBundle = mBalanceBundles.get(pos);

		// Using for performance benefits
		ViewHolder viewHolder;
		View view_v = view;
		// A null view means no recycled row is available. The row is inflated, its four child
		// views are looked up once, and they are kept in the tag; recycled rows just read the tag
		// back.
		if (view_v == null) {
			viewHolder = new ViewHolder();
			view_v = mLayoutInflater.inflate(R.layout.row_buy_bundle_balance,
					null);
			viewHolder.totalBundle = (ZalteriaTextView) view_v
					.findViewById(R.id.bundle_total);
			viewHolder.expireTime = (ZalteriaTextView) view_v
					.findViewById(R.id.bundle_expires);
			viewHolder.remainingBalance = (ZalteriaTextView) view_v
					.findViewById(R.id.bundle_remaining);
			viewHolder.countryFlag = (ImageView) view_v
					.findViewById(R.id.img_country_flag);
			view_v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view_v.getTag();
		}

		// if no area data available then setting flag img to
		// default one
		if (creditBalanceBundle.getAreas() == null
				|| creditBalanceBundle.getAreas().size() == 0) {
			viewHolder.countryFlag.setImageResource(R.drawable.unknown);
		} else {
			// Only the first area decides the flag. Its code is lower-cased before
			// VykeUtils.getCountryFlagResId looks up the resource.
			final int srcId = VykeUtils
					.getCountryFlagResId(creditBalanceBundle.getAreas().get(0)
							.toLowerCase());

			viewHolder.countryFlag.setImageResource(srcId);
		}

		// Type 0 shows minutes: the remaining count comes from getMinutes and the total from
		// getOriginalMinutes, each formatted into its localized string.
		if(creditBalanceBundle.getType() == 0){
			viewHolder.remainingBalance.setText(String.format(VykeUtils
					.getString(R.string.BUNDLES_No_of_minutes_remaining),
					creditBalanceBundle.getMinutes()));
			viewHolder.totalBundle
					.setText(String.format(VykeUtils
							.getString(R.string.BUNDLES_Area_minutes),
							creditBalanceBundle.getOriginalMinutes()));
		}else if(creditBalanceBundle.getType() == 1){
			viewHolder.remainingBalance.setText(String.format(VykeUtils
					.getString(R.string.BUNDLES_No_of_sms_remaining),
					creditBalanceBundle.getSms()));
			viewHolder.totalBundle
					.setText(String.format(VykeUtils
							.getString(R.string.COMMON_SMS_remaining),
							creditBalanceBundle.getOriginalSMS()));
		}else if(creditBalanceBundle.getType() == 1){
			viewHolder.remainingBalance.setText(String.format(VykeUtils
					.getString(R.string.BUNDLES_Amount_of_data_remaining),
					creditBalanceBundle.getData()));
			viewHolder.totalBundle
					.setText(creditBalanceBundle.getOriginalData());
		}else{
			// For types other than 0 and 1, the first allowance with something left wins: minutes
			// above zero, else SMS above zero, else a non-empty data string. If none applies, both
			// texts are cleared so a recycled row keeps no values from its previous bundle.
			if (creditBalanceBundle.getMinutes() > 0) {
				viewHolder.remainingBalance.setText(String.format(VykeUtils
						.getString(R.string.BUNDLES_No_of_minutes_remaining),
						creditBalanceBundle.getMinutes()));
				viewHolder.totalBundle
						.setText(String.format(VykeUtils
								.getString(R.string.BUNDLES_Area_minutes),
								creditBalanceBundle.getOriginalMinutes()));
			} else if (creditBalanceBundle.getSms() > 0) {
				viewHolder.remainingBalance.setText(String.format(VykeUtils
						.getString(R.string.BUNDLES_No_of_sms_remaining),
						creditBalanceBundle.getSms()));
				viewHolder.totalBundle
						.setText(String.format(VykeUtils
								.getString(R.string.COMMON_SMS_remaining),
								creditBalanceBundle.getOriginalSMS()));
			} else if (!TextUtils.isEmpty(creditBalanceBundle.getData())) {
				viewHolder.remainingBalance.setText(String.format(VykeUtils
						.getString(R.string.BUNDLES_Amount_of_data_remaining),
						creditBalanceBundle.getData()));
				viewHolder.totalBundle.setText(creditBalanceBundle
						.getOriginalData());
			} else {
				viewHolder.remainingBalance.setText("");
				viewHolder.totalBundle.setText("");
			}
		}
		// The expiry is converted from "yyyy-MM-dd'T'HH:mm:ss.SSS" to "dd-MM-yyyy", so the time
		// and milliseconds are dropped and only day-month-year shows.
		viewHolder.expireTime
				.setText(DateTextUtils
						.convertDateFormat(creditBalanceBundle.getExpiry(),
								"yyyy-MM-dd'T'HH:mm:ss.SSS", "dd-MM-yyyy"));

		return view_v;
	}

	/**
	 * Copies the bundles into the adapter's own list, so later changes to the caller's list reach
	 * the rows only through another setValues call. A null or empty argument leaves the list
	 * empty, and observers are notified either way.
	 */
	public void setValues(final ArrayList<CreditBundle> creditBalancesBundles) {
		mBalanceBundles.clear();
		if (creditBalancesBundles != null)
			if (creditBalancesBundles.size() > 0)
				mBalanceBundles.addAll(creditBalancesBundles);
		notifyDataSetChanged();
	}

	static class ViewHolder {
		ImageView countryFlag;
		TextView expireTime;
		TextView remainingBalance;
		TextView totalBundle;
	}
}
