/*
 * Turns a VykeRates table, which maps each country code to a rate map keyed "MOBILE", "FIXED" and
 * optionally "SMS", into a two-section sticky-header list. The first section holds top countries
 * ordered by contact count, and the second holds every country ordered by localized name.
 * setDetails stores the inputs, builds the unsorted mOrgCountries list that only the filter reads,
 * and calls update(). update() rebuilds countries and the section data, then notifies the list.
 * Each row shows either how many minutes and SMS the available amount buys, or per-unit prices
 * when the adapter was built in global-rate mode.
 */
package com.belbelio.android.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;

import com.belbelio.android.model.CountryOption;
import com.belbelio.android.stickylist.StickyHeadersAdapter;
import com.belbelio.android.util.DateTextUtils;
import com.belbelio.android.util.PriceFormat;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.internal.innerapi.IAContactsManager.TopCountry;
import com.zalteria.sdk.android.internal.innerapi.vyke.VykeRates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;

public class CreditDetailListAdapter extends BaseAdapter implements
		StickyHeadersAdapter, SectionIndexer, Filterable {

	/**
	 * Amount passed to the DateTextUtils count formatters; it is read only when mIsGlobalRate is
	 * false.
	 */
	private float mAvailableAmount = 0.0f;
	/**
	 * Chooses in getView between showing counts (false) and showing prices (true); it is fixed at
	 * construction.
	 */
	private boolean mIsGlobalRate = false;
	private boolean mMakeLowerDenomination = false;
	/**
	 * Rows currently displayed; updateDetailsLocal and the filter replace this list wholesale
	 * rather than editing it.
	 */
	private List<CountryOption> countries;
	private List<Integer> headerIds;
	/**
	 * Section titles: index 0 is the top-countries title and index 1 is the all-countries title,
	 * as read by getHeaderView and getSections.
	 */
	private List<String> headerValues;
	private List<CountryOption> mOrgCountries; // keeps original unchanged list
	private List<TopCountry> mOrgTopCountry;
	/**
	 * Stays null until setDetails runs; update() does nothing while it is null, and the
	 * global-rate branch of getView reads its multiplicant, denomination and currency code.
	 */
	private VykeRates mOrgCountryCallingRate;
	private Context mContext;
    /**
     * Whichever of the per-minute and per-SMS suffixes is longer, appended to the alignment sample
     * text so that text fits either suffix.
     */
    private String longSuffix = "";

	private LayoutInflater mLayoutInflater;

	/**
	 * Count mode: rows show how many minutes and SMS mAvailableAmount buys.
	 */
	public CreditDetailListAdapter(Context context, float availableAmount) {
		init(context, availableAmount, false);
	}

	/**
	 * With isGlobalRate true, rows show per-minute and per-SMS prices instead of counts.
	 */
	public CreditDetailListAdapter(Context context, float availableAmount,
			boolean isGlobalRate) {
		init(context, availableAmount, isGlobalRate);
	}

	/**
	 * Creates empty lists so that getCount returns 0 and getSections returns an empty array before
	 * any data arrives.
	 */
	private void init(Context context, float availableAmount,
			boolean isGlobalRate) {
		headerIds = new ArrayList<Integer>();
		headerValues = new ArrayList<String>();

		countries = new ArrayList<CountryOption>();
		mOrgCountries = new ArrayList<CountryOption>();
		mOrgTopCountry = new ArrayList<TopCountry>();

		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		mIsGlobalRate = isGlobalRate;
		mAvailableAmount = availableAmount;
		String suffix = VykeUtils.getString(R.string.COMMON_per_minute_suffix);
		String smsSuffix = VykeUtils
				.getString(R.string.COMMON_per_sms_suffix);
		// Picks the suffix with more characters, and the SMS suffix when the lengths tie: lengths
		// 5 and 4 keep the per-minute suffix, and 4 and 4 keep the SMS suffix.
		longSuffix = suffix.length() > smsSuffix.length() ? suffix : smsSuffix;
	}

	/**
	 * topCountry is kept by reference and sorted in place by update, so the caller's list is
	 * reordered; if the rate map is null, mOrgCountries is left empty and the displayed rows are
	 * not rebuilt.
	 */
	public void setDetails(VykeRates countryCallingRate,
			List<TopCountry> topCountry, boolean makeLowerDenomination) {
		mMakeLowerDenomination = makeLowerDenomination;
		mOrgCountryCallingRate = countryCallingRate;
		mOrgTopCountry = topCountry;
		mOrgCountries = new ArrayList<CountryOption>();

		HashMap<String, HashMap<String, Double>> allCountriesRates = countryCallingRate
				.getRates();
		if (allCountriesRates == null)
			return;
		Set<Entry<String, HashMap<String, Double>>> countriesListSet = allCountriesRates
				.entrySet();
		Iterator<Entry<String, HashMap<String, Double>>> countriesListIterator = countriesListSet
				.iterator();
		// Fills the filter source in the map's iteration order with only rates and countryCode
		// set; topCountry stays unset on these options.
		while (countriesListIterator.hasNext()) {
			Entry<String, HashMap<String, Double>> oneCountry = countriesListIterator
					.next();
			String countryCode = oneCountry.getKey();
			CountryOption countryOption = new CountryOption();
			countryOption.rates = oneCountry.getValue();
			countryOption.countryCode = oneCountry.getKey();
			mOrgCountries.add(countryOption);
		}
		update();
	}

    /**
     * Rebuilds the displayed list from the stored inputs; it is a no-op until setDetails has run.
     */
    public void update() {
        if(mOrgCountryCallingRate == null) return;
        updateDetailsLocal(mOrgCountryCallingRate, mOrgTopCountry);
    }

	/**
	 * Builds section 0 (top countries) followed by section 1 (all countries), so a country that is
	 * in both appears twice. For example, tops [FR 3 contacts, DE 10 contacts] become DE then FR,
	 * followed by every rated country in name order.
	 */
	private void updateDetailsLocal(VykeRates AllCountryCallingRate,
			List<TopCountry> topCountries) {
		countries = new ArrayList<CountryOption>();
		headerIds = new ArrayList<Integer>();
		headerValues = new ArrayList<String>();

		headerIds.add(0);
		headerValues.add(VykeUtils
				.getString(R.string.MINUTES_topCountries_section));

		// Sorts in place in descending contact count, so the most-contacted country comes first.
		sortBasedOnCount(topCountries);
		HashMap<String, HashMap<String, Double>> allCountriesRates = AllCountryCallingRate
				.getRates();
		// With no rate map, countries stays empty, and notifyDataSetChanged is skipped on this
		// path.
		if (allCountriesRates == null)
			return;
		for (int i = 0; i < topCountries.size(); i++) {

			TopCountry topCountry = topCountries.get(i);
			String countryCode = topCountry.countryCode.toUpperCase();
			HashMap<String, Double> countryRate = allCountriesRates
					.get(countryCode);
			// Top countries whose upper-cased code has no rates or only an empty rate map are left
			// out of the section.
			if (countryRate != null && !countryRate.isEmpty()) {
				CountryOption countryOption = new CountryOption();
				countryOption.topCountry = topCountry;
				countryOption.headerId = 0;
				countryOption.rates = countryRate;

				countryOption.countryCode = countryCode;

				countries.add(countryOption);
			}
		}

		headerIds.add(topCountries.size());
		headerValues.add(VykeUtils
				.getString(R.string.MINUTES_allCountries_section));

		// sort all countries list
		List<String> sortList = new ArrayList<String>();
		Set<Entry<String, HashMap<String, Double>>> countriesListSet = allCountriesRates
				.entrySet();
		Iterator<Entry<String, HashMap<String, Double>>> countriesListIterator = countriesListSet
				.iterator();
		while (countriesListIterator.hasNext()) {
			Entry<String, HashMap<String, Double>> oneCountry = countriesListIterator
					.next();
			sortList.add(oneCountry.getKey());
		}

		// Sorts by display name in the device locale; a code that is empty compares equal to every
		// other code and is then skipped by the loop.
		sortAccordingToCountryName(sortList);

		for (int i = 0; i < sortList.size(); i++) {
			String countryCode = sortList.get(i);
			if (TextUtils.isEmpty(countryCode))
				continue;
			// Lookups use the upper-cased code, so a lower-case key in the rate map is listed here
			// but then finds no rates and is dropped.
			countryCode = countryCode.toUpperCase();
			HashMap<String, Double> countryRate = allCountriesRates
					.get(countryCode);
			if (countryRate != null && !countryRate.isEmpty()) {
				CountryOption countryOption = new CountryOption();
				countryOption.topCountry = null;
				countryOption.headerId = 1;
				countryOption.rates = countryRate;
				countryOption.countryCode = countryCode;
				countries.add(countryOption);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return countries.size();
	}

	@Override
	public Object getItem(int position) {
		return countries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The title depends on whether the row has a topCountry, not on headerId: rows with one get
	 * headerValues[0] and all others get headerValues[1], shown in upper case.
	 */
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;

		if (convertView == null) {
			convertView = mLayoutInflater.inflate(
					R.layout.credit_detail_row_header, parent, false);
			holder = new HeaderViewHolder();

			holder.name = (ZalteriaTextView) convertView
					.findViewById(R.id.tv_header_name);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		int index = 0;
		CountryOption countryOption = countries.get(position);
		if (countryOption.topCountry == null)
			index = 1;

		holder.name.setText(headerValues.get(index).toUpperCase());

		return convertView;
	}

	/**
	 * The sticky list groups consecutive rows that share an id, so section 0 rows get one header
	 * and section 1 rows get another.
	 */
	@Override
	public long getHeaderId(int position) {
		CountryOption countryOption = countries.get(position);
		return countryOption.headerId;
	}

	/**
	 * Fast-scroll indexing is not supported: both lookups return -1 for any input.
	 */
	@Override
	public int getSectionForPosition(int position) {
		return -1;
	}

	@Override
	public int getPositionForSection(int section) {
		return -1;
	}

	@Override
	public Object[] getSections() {
		String[] sections = new String[headerValues.size()];
		for (int i = 0; i < headerValues.size(); i++) {
			sections[i] = headerValues.get(i);
		}
		return sections;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row inflates the layout and caches its views in a ViewHolder; a recycled row
		// reuses the cached holder.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(
					R.layout.credit_detail_list_row_new, parent, false);
			holder = new ViewHolder();

			holder.flagImage = (ImageView) convertView
					.findViewById(R.id.img_country_flag);

			holder.name = (ZalteriaTextView) convertView
					.findViewById(R.id.tv_country_name);

			holder.alignmentText = (ZalteriaTextView) convertView
					.findViewById(R.id.alignmentText);

			holder.totalContacts = (ZalteriaTextView) convertView
					.findViewById(R.id.tv_total_contacts);

			holder.mobileMins = (ZalteriaTextView) convertView
					.findViewById(R.id.tv_mobile_mins);
			holder.sms = (ZalteriaTextView) convertView.findViewById(R.id.tv_sms);
			holder.landLineMins = (ZalteriaTextView) convertView
					.findViewById(R.id.tv_landline_mins);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		HashMap<String, Double> countryOption = countries.get(position).rates;
		String countryCode = countries.get(position).countryCode;
		// Builds a Locale with an empty language and the code as the region, so getDisplayCountry
		// gives the country name in the device locale.
		Locale locale = new Locale("", countryCode);
		holder.flagImage.setImageResource(VykeUtils.getCountryFlagResId(countryCode));
		holder.name.setText(locale.getDisplayCountry());

		// The contact count appears only on top-section rows; other rows hide it with GONE so it
		// takes no space.
		if (countries.get(position).topCountry == null) {
			holder.totalContacts.setVisibility(View.GONE);
		} else {
			holder.totalContacts.setVisibility(View.VISIBLE);
			holder.totalContacts.setText(countries.get(position).topCountry.contactCount
					+ " " + VykeUtils.getString(R.string.COMMON_contacts));

		}
		double mobileRate = 0.0f;
		double fixedRate = 0.0f;
		double smsRate = 0.0f;

		// Every rate map must hold MOBILE and FIXED, which are unboxed directly; SMS is optional
		// and stays 0 when absent.
		mobileRate = countryOption.get("MOBILE");
		fixedRate = countryOption.get("FIXED");
		if (countryOption.containsKey("SMS")) {
			smsRate = countryOption.get("SMS");
		}

		if (!mIsGlobalRate) {
			holder.mobileMins.setText(DateTextUtils.formatMinutesCount(
					mAvailableAmount, mobileRate));
			holder.landLineMins.setText(DateTextUtils.formatMinutesCount(
					mAvailableAmount, fixedRate));
			holder.sms.setText(DateTextUtils.formatSmsCount(mAvailableAmount,
					smsRate));
		} else {

			String dialRatefrToMobile = "";
			String dialRatefrToFixed = "";
			String smsRatefrTo = "";
            String aliasForInvisibleTextFromMobile = "";
			// When the multiplicant is above 1, each rate is scaled by it, passed through
			// roundUpPriceOneDecimal, and printed with one decimal in the default locale, followed
			// by the denomination and a suffix.
			if (mOrgCountryCallingRate.getMultiplicant() > 1) {
				dialRatefrToMobile = String.format("%.1f", VykeUtils
						.roundUpPriceOneDecimal(mobileRate
								* mOrgCountryCallingRate.getMultiplicant()))
						+ mOrgCountryCallingRate.getDenomination()
						+ VykeUtils
								.getString(R.string.COMMON_per_minute_suffix);

				dialRatefrToFixed = String.format("%.1f", VykeUtils
						.roundUpPriceOneDecimal(fixedRate
								* mOrgCountryCallingRate.getMultiplicant()))
						+ mOrgCountryCallingRate.getDenomination()
						+ VykeUtils
								.getString(R.string.COMMON_per_minute_suffix);

				smsRatefrTo = String.format("%.1f", VykeUtils
						.roundUpPriceOneDecimal(smsRate
								* mOrgCountryCallingRate.getMultiplicant()))
						+ mOrgCountryCallingRate.getDenomination()
						+ VykeUtils.getString(R.string.COMMON_per_sms_suffix);

                // Fixed sample text "888.8" plus the denomination and the longer suffix goes into
                // alignmentText, so that view is sized by a wide sample value rather than by this
                // row's rates. The else branch below does the same with the currency code.
                aliasForInvisibleTextFromMobile = "888.8"
                        + mOrgCountryCallingRate.getDenomination()
                        + longSuffix;


			} else {
				// Otherwise PriceFormat formats each unscaled rate with the currency code; the
				// last argument is true only for the SMS price.
				dialRatefrToMobile = PriceFormat.formatAmount(
						VykeUtils.roundUpPriceOneDecimal(mobileRate), 1, true,
						false, mOrgCountryCallingRate.getCurrencyCode(), false);
				dialRatefrToFixed = PriceFormat.formatAmount(
						VykeUtils.roundUpPriceOneDecimal(fixedRate), 1, true,
						false, mOrgCountryCallingRate.getCurrencyCode(), false);
				smsRatefrTo = PriceFormat.formatAmount(
						VykeUtils.roundUpPriceOneDecimal(smsRate), 1, true,
						false, mOrgCountryCallingRate.getCurrencyCode(), true);
                aliasForInvisibleTextFromMobile = "888.8"
                        + mOrgCountryCallingRate.getCurrencyCode();
			}

            holder.alignmentText.setText(aliasForInvisibleTextFromMobile);
			holder.mobileMins.setText(dialRatefrToMobile);
			holder.landLineMins.setText(dialRatefrToFixed);
			holder.sms.setText(smsRatefrTo);
		}
		return convertView;
	}

	/**
	 * Builds a new Filter on each call; the matched rows have no topCountry, so every one of them
	 * gets the all-countries header, and calling update() restores the two sections.
	 */
	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {// runs on ui thread
				// Runs on the UI thread: it swaps in the matches and sorts them by country display
				// name before notifying the list.
				countries = (ArrayList<CountryOption>) results.values;
				sortAccordingToCountry(countries);
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) { // runs
																				// on
																				// a
																				// background
																				// thread
				FilterResults results = new FilterResults();
				ArrayList<CountryOption> filteredArrayNames = new ArrayList<CountryOption>();
				// A null or empty constraint matches nothing, so clearing the query leaves the
				// list empty rather than showing every country.
				if (constraint != null && constraint.toString().length() > 0) {
					for (int i = 0; i < mOrgCountries.size(); i++) {
						// This local variable shadows the adapter's countries field; the loop
						// reads only mOrgCountries.
						CountryOption countries = mOrgCountries.get(i);
						// Compares each option's toString() against the lower-cased query.
						if (countries.toString().contains(
								constraint.toString().toLowerCase())) {
							filteredArrayNames.add(countries);
						}
					}
				}

				results.values = filteredArrayNames;
				results.count = filteredArrayNames.size();

				return results;
			}
		};
		return filter;
	}

	class HeaderViewHolder {
		ZalteriaTextView name;
	}

	private static class ViewHolder {
		ImageView flagImage;
		ZalteriaTextView totalContacts;
		ZalteriaTextView name;
        ZalteriaTextView alignmentText;
		ZalteriaTextView mobileMins;
		ZalteriaTextView sms;
		ZalteriaTextView landLineMins;
	}

	/**
	 * Orders options by localized country name; when either code is empty, the two options are
	 * treated as equal.
	 */
	private class CountryComparator implements Comparator<CountryOption> {
		public int compare(CountryOption left, CountryOption right) {
			String countryOneCode = left.countryCode;
			String countryTwoCode = right.countryCode;
			if (TextUtils.isEmpty(countryOneCode)
					|| TextUtils.isEmpty(countryTwoCode))
				return 0;
			Locale locale = new Locale("", countryOneCode);
			Locale localeTwo = new Locale("", countryTwoCode);
			return locale.getDisplayCountry().compareTo(
					localeTwo.getDisplayCountry());
		}

	}

	private class NameComparator implements Comparator<String> {
		public int compare(String left, String right) {
			String countryOneCode = left;
			String countryTwoCode = right;
			if (TextUtils.isEmpty(countryOneCode)
					|| TextUtils.isEmpty(countryTwoCode))
				return 0;
			Locale locale = new Locale("", countryOneCode);
			Locale localeTwo = new Locale("", countryTwoCode);
			return locale.getDisplayCountry().compareTo(
					localeTwo.getDisplayCountry());
		}
	}

	/**
	 * Sorts in descending contactCount: left 3 and right 10 gives 7, which is positive, so the
	 * left item is placed after the right one.
	 */
	private class CountComparator implements Comparator<TopCountry> {
		public int compare(TopCountry left, TopCountry right) {
			int leftCount = left.contactCount;
			int rightCount = right.contactCount;
			return rightCount - leftCount;
		}
	}

	private void sortAccordingToCountry(List<CountryOption> sortlist) {
		Collections.sort(sortlist, new CountryComparator());
	}

	private void sortAccordingToCountryName(List<String> sortlist) {
		Collections.sort(sortlist, new NameComparator());
	}

	private void sortBasedOnCount(List<TopCountry> sortlist) {
		Collections.sort(sortlist, new CountComparator());
	}

}
