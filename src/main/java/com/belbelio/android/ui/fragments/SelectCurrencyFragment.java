/*
 * Lists the currency codes the account service reports and returns the tapped code to the calling
 * activity. updateList replaces mCountries from ZalteriaSDK on every onResume, and CurrencyAdapter
 * reads that field directly, so notifying the adapter is enough to refresh the list. Each row
 * shows the currency's localized name, or its code on older devices, followed by its symbol. A tap
 * sets the code as the activity result under INTENT_CURRENCY_SELECT and finishes the activity.
 */
package com.belbelio.android.ui.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelio.android.ui.activity.BaseActivity;
import com.belbelio.android.util.VykeUtils;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

public class SelectCurrencyFragment extends BaseListFragment 
{

	/**
	 * Used as the result code in setResult, not as a request code.
	 */
	public static final int INTENT_CURRENCY_SELECT = 102;
	

	private CurrencyAdapter mAdapter;
	/**
	 * Holds currency codes despite its name. The adapter indexes this field directly, so replacing
	 * the reference needs notifyDataSetChanged afterwards.
	 */
	private ArrayList<String> mCountries = new ArrayList<String>();
	
	private void updateList() 
	{
		// Runs synchronously on the calling thread, unlike the country fetch.
		mCountries = ZalteriaSDK.getAccountManager().getAvailableCurrencies();
		mAdapter.notifyDataSetChanged();
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		
		mAdapter = new CurrencyAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// Reuses the country picker layout; its search field is not wired up here.
		View view = inflater.inflate(R.layout.activity_select_country, null);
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

		return true;

	}

	@Override
	public void onResume() 
	{
		super.onResume();
		// Reloaded on every resume, so a list that changed while the screen was paused is picked
		// up.
		updateList();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		BaseActivity baseActivity = (BaseActivity) getActivity();
		baseActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		baseActivity.setCustomTitle(VykeUtils.getString(R.string.CURRENCYPICKER_title));

		Drawable statusbarIcon = VykeUtils.getResources().getDrawable(R.drawable.statusbar_icon);
		baseActivity.getSupportActionBar().setIcon(statusbarIcon);


		getListView().setAdapter(mAdapter);
	}

	
	public class CurrencyAdapter extends BaseAdapter 
	{
		private LayoutInflater mLayoutInflator;
		
		public CurrencyAdapter() 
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
			return mCountries.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return mCountries.get(position);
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
			ViewHolder holder = new ViewHolder();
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
				holder = (SelectCurrencyFragment.CurrencyAdapter.ViewHolder) view.getTag();
			}

			String currecny = mCountries.get(position);
			
			// Currency.getInstance throws IllegalArgumentException for a code that is not an ISO
			// 4217 currency, so every entry must be a valid code.
			Currency currencyObj = Currency.getInstance(currecny);
	        // Currency.getDisplayName exists only from API 19, so older devices show the
	        // upper-cased code instead. For example, usd becomes USD followed by its symbol in
	        // brackets.
	        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
	        {
	            holder.numberTv.setText(currecny.toUpperCase()
	            		+ " (" + currencyObj.getSymbol(Locale.getDefault()) + ")" );
	        }
	        else
	        {
	  			holder.numberTv.setText(currencyObj.getDisplayName(Locale.getDefault())
						+ " (" + currencyObj.getSymbol(Locale.getDefault()) + ")" );
	        }
	        
	        // The row layout is shared with the country list, so its flag image is hidden.
	        holder.rightImv.setVisibility(View.GONE);
	        
	        View.OnClickListener listener = new OnCurrencyItemClickListener(currecny);
	        view.setOnClickListener(listener);
	        
			return view;
		}

		
		public class OnCurrencyItemClickListener implements View.OnClickListener 
		{

			private String mCurrecny;

			public OnCurrencyItemClickListener(String currecny) 
			{
				mCurrecny = currecny;
			}

			@Override
			public void onClick(View v) 
			{
				Intent ret = new Intent();
				// The code goes in the extra spelled currecny, and callers must read that exact
				// key.
				ret.putExtra("currecny", mCurrecny);
				mActivity.setResult(INTENT_CURRENCY_SELECT, ret);

				mActivity.finish();		
				
			}

		}


	}	
	
	
}
