/*
 * Shows a list of country rows, each with the country's display name and flag, built from region
 * code strings. setValues replaces the list and refreshes it, and a tap on a row passes that row's
 * code to the listener.
 */
package com.belbelio.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;

import java.util.ArrayList;
import java.util.Locale;

public class CreditBundleCountryAdapter extends BaseAdapter {
	/**
	 * Adapter-owned copy of the region codes; setValues fills it.
	 */
	private ArrayList<String> mCreditBundles = new ArrayList<String>();

	private LayoutInflater mLayoutInflater;

	public static interface OnCreditCountryClickListener {
		void onItemClick(String area);
	}

	private OnCreditCountryClickListener mClickListener;

	public CreditBundleCountryAdapter(Context context,
			OnCreditCountryClickListener listener) {
		mLayoutInflater = LayoutInflater.from(context);
		mClickListener = listener;
	}

	@Override
	public int getCount() {
		return mCreditBundles.size();
	}

	@Override
	public Object getItem(int position) {
		return mCreditBundles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		String area = mCreditBundles.get(position);
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.row_bundle_country,
					null);
			holder = new ViewHolder();
			holder.countryName = (ZalteriaTextView) convertView
					.findViewById(R.id.country_name);
			holder.countryFlag = (ImageView) convertView
					.findViewById(R.id.img_country_flag);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// An empty language with the code as country gives a region-only Locale. Example: "FR"
		// displays as "France" in an English default locale.
		Locale locale = new Locale("", area);
		
		holder.countryName.setText(locale
				.getDisplayCountry());
		// The flag lookup uses the code in lower case, for example "fr" for "FR", converted with
		// the default locale.
		int id = VykeUtils.getCountryFlagResId(area
				.toLowerCase());
		
		holder.countryFlag.setImageResource(id);

		// A new listener is set on every bind, so a recycled row reports its current code and not
		// the code of its earlier position.
		convertView.setOnClickListener(new OnAdapterItemClickListener(area));
		return convertView;
	}

	/**
	 * The given list is copied, not kept; null empties the adapter.
	 */
	public void setValues(ArrayList<String> creditBundles) {
		mCreditBundles.clear();
		if (creditBundles != null) {
			mCreditBundles.addAll(creditBundles);
		}
		CreditBundleCountryAdapter.this.notifyDataSetChanged();
	}

	class OnAdapterItemClickListener implements View.OnClickListener {
		private String mArea;

		public OnAdapterItemClickListener(String area) {
			mArea = area;
		}

		@Override
		public void onClick(View v) {
			mClickListener.onItemClick(mArea);
		}

	}

	static class ViewHolder {
		ZalteriaTextView countryName;
		ImageView countryFlag;
	}
}
