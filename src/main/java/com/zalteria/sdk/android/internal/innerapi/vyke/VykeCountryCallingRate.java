/*
 * Extends CallRates with the calling prices for a single country, keyed by its ISO code.
 */
package com.zalteria.sdk.android.internal.innerapi.vyke;

import com.zalteria.sdk.android.model.CallRates;

import java.util.ArrayList;

public class VykeCountryCallingRate extends CallRates {

	private String countryISOCode;
	private ArrayList<VykePrice> prices;

	public VykeCountryCallingRate(String countryISOCode) {
		this.countryISOCode = countryISOCode;
		// Starts empty, so getPrices returns a usable list unless setPrices is given null; callers
		// add to the returned list directly.
		prices = new ArrayList<>();
	}

	public String getCountryISOCode() {
		return countryISOCode;
	}

	public ArrayList<VykePrice> getPrices() {
		return prices;
	}

	public void setCountryISOCode(String countryISOCode) {
		this.countryISOCode = countryISOCode;
	}

	public void setPrices(ArrayList<VykePrice> prices) {
		this.prices = prices;
	}
}
