/*
 * Maps currency codes to the name of their minor unit, such as "p" for GBP, through one lazily
 * created instance. resolveCurrencyCode first matches a code against the SDK account manager's
 * currency list.
 */
package com.belbelio.android.util;

import android.text.TextUtils;

import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.HashMap;

public class CurrencySymbols {

	private static CurrencySymbols instance;
	
	private HashMap<String, String> symbolsByCode = new HashMap<>();
	
	/**
	 * Does a case-insensitive scan and returns the list's own spelling, so "gbp" yields the listed
	 * "GBP". A null or unlisted code falls back to "GBP".
	 */
	public static String resolveCurrencyCode(String currencyCode) {
		String match = null;
		for(String curr : ZalteriaSDK.getAccountManager().getAvailableCurrencies()) {
			if(curr.equalsIgnoreCase(currencyCode)) {
				match = curr;
				break;
			}
		}
		if(match == null) {
			match = "GBP";
		}
		return match;
	}
	
	public static CurrencySymbols getInstance() {
		// The instance is created on the first call and reused afterwards.
		if(instance == null) {
			instance = new CurrencySymbols();
		}
		return instance;
	}
	
	private CurrencySymbols() {
		symbolsByCode.put("USD", "¢");
		symbolsByCode.put("EUR", "¢");
		symbolsByCode.put("AUD", "¢");
		symbolsByCode.put("INR", "p");
		symbolsByCode.put("GBP", "p");
		symbolsByCode.put("SEK", "öre");
		symbolsByCode.put("NOK", "öre");
		symbolsByCode.put("CAD", "¢");
		symbolsByCode.put("CNY", "¢");
		symbolsByCode.put("NZD", "c");
		symbolsByCode.put("DKR", "öre");
		symbolsByCode.put("HKD", "¢");
		symbolsByCode.put("ILS", "agorot");
		symbolsByCode.put("ZAR", "c");
		symbolsByCode.put("MXN", "¢");
		symbolsByCode.put("RUB", "kopeks");
		symbolsByCode.put("SAR", "halala");
		symbolsByCode.put("SGD", "c");
		symbolsByCode.put("TRY", "kr");
		symbolsByCode.put("AED", "fils");
	}
	
	public String getSymbol(String code) {
		
		if(TextUtils.isEmpty(code)) {
			return null;
		}
		
		// The lookup is case-sensitive and the keys are upper case, so "usd" gives null while
		// "USD" gives "¢"; unmapped codes also give null.
		String symbol = symbolsByCode.get(code);
		if(TextUtils.isEmpty(symbol)) {
			symbol = null;
		}
		
		return symbol;
		
	}
}
