/*
 * Holds a fixed table of 24 currencies as four index-aligned lists (display name, ISO code,
 * symbol, cent symbol) plus a map from ISO code to a float value. The lists start empty and are
 * filled lazily by the getters, or eagerly by the constructor, through one routine that rebuilds
 * all four together. Callers read an entry by using the same index in every list, so any
 * reordering must go through swapCurrencyList, which swaps the same pair of positions in all four.
 */
package com.zalteria.sdk.android.internal.common.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Common class have values for currencies and map.
 *
 */
public class CurrencyUtil {
	/**
	 * These four lists are parallel: entry i of each describes the same currency, for example
	 * index 1 is "(EUR) Euro", "EUR", "€" and "¢".
	 */
	private static ArrayList<String> CURRENCY_LIST_ISO = new ArrayList<String>();
	private static ArrayList<String> CURRENCY_LIST_FULL = new ArrayList<String>();
	private static ArrayList<String> CURRENCY_LIST_SYMBOL = new ArrayList<String>();
	private static ArrayList<String> CURRENCY_LIST_CENT_SYMBOL = new ArrayList<String>();

	/**
	 * Keyed by ISO code rather than by list index, so swapping list positions does not affect it;
	 * it holds the same 24 codes as the lists.
	 */
	public static final Map<String, Float> NeapCapCurrencyValues = new HashMap<String, Float>();

	/**
	 * Creating an instance rebuilds all four lists, which discards any order set by
	 * swapCurrencyList and leaves lists returned earlier detached from the class fields.
	 */
	public CurrencyUtil() {
		initHardCodedCurrencies();

	}

	static {
		NeapCapCurrencyValues.put("USD", 2f);
		NeapCapCurrencyValues.put("EUR", 1.5f);
		NeapCapCurrencyValues.put("AUD", 2f);
		NeapCapCurrencyValues.put("INR", 100f);
		NeapCapCurrencyValues.put("NOK", 10f);
		NeapCapCurrencyValues.put("GBP", 1.5f);
		NeapCapCurrencyValues.put("CAD", 2f);
		NeapCapCurrencyValues.put("CNY", 10f);
		NeapCapCurrencyValues.put("NZD", 2f);
		NeapCapCurrencyValues.put("DKK", 10f);
		NeapCapCurrencyValues.put("HKD", 12f);
		NeapCapCurrencyValues.put("IDR", 15100f);
		NeapCapCurrencyValues.put("ILS", 10f);
		NeapCapCurrencyValues.put("JPY", 150f);
		NeapCapCurrencyValues.put("ZAR", 15f);
		NeapCapCurrencyValues.put("CHF", 1.5f);
		NeapCapCurrencyValues.put("MXN", 20f);
		NeapCapCurrencyValues.put("RUB", 50f);
		NeapCapCurrencyValues.put("SAR", 6f);
		NeapCapCurrencyValues.put("SGD", 2f);
		NeapCapCurrencyValues.put("SEK", 10f);
		NeapCapCurrencyValues.put("TWD", 50f);
		NeapCapCurrencyValues.put("TRY", 3f);
		NeapCapCurrencyValues.put("AED", 6f);
	}
	/**
	 * @param currencyIndex index of the currency
	 * @return Cent symbol for the currency at the index.
	 */
	public static String getCurrencyCentSymbolAt(int currencyIndex) {
		// The lists start non-null but empty, so the first call to any getter fills them; an index
		// outside 0 to 23 throws IndexOutOfBoundsException from ArrayList.get.
		if (CURRENCY_LIST_CENT_SYMBOL == null
				|| CURRENCY_LIST_CENT_SYMBOL.size() == 0) {
			initHardCodedCurrencies();
		}
		return CURRENCY_LIST_CENT_SYMBOL.get(currencyIndex);
	}
	/**
	 * @return full name of currency 
	 */
	public static ArrayList<String> getCurrencyListFullList() {
		if (CURRENCY_LIST_FULL == null || CURRENCY_LIST_FULL.size() == 0) {
			initHardCodedCurrencies();
		}
		// Returns the live list, so a caller's changes, and later swaps, show through this
		// reference.
		return CURRENCY_LIST_FULL;
	}

	/**
	 * @return ISO code for the currencies.
	 */
	public static ArrayList<String> getCurrencyListISOList() {
		if (CURRENCY_LIST_ISO == null || CURRENCY_LIST_ISO.size() == 0) {
			initHardCodedCurrencies();
		}
		return CURRENCY_LIST_ISO;
	}

	/**
	 * @param currencyIndex index of the currency
	 * @return symbol for the currency unit.
	 */
	public static String getCurrencySymbolAt(int currencyIndex) {
		if (CURRENCY_LIST_SYMBOL == null || CURRENCY_LIST_SYMBOL.size() == 0) {
			initHardCodedCurrencies();
		}
		return CURRENCY_LIST_SYMBOL.get(currencyIndex);
	}
	/**
	 * Initial values for currencies.
	 */
	private static void initHardCodedCurrencies() {
		// Fresh lists are assigned rather than cleared, so a second call resets any swapped order
		// and does not append duplicates.
		CURRENCY_LIST_FULL = new ArrayList<String>();
		CURRENCY_LIST_ISO = new ArrayList<String>();
		CURRENCY_LIST_SYMBOL = new ArrayList<String>();
		CURRENCY_LIST_CENT_SYMBOL = new ArrayList<String>();

		CURRENCY_LIST_FULL.add("(USD) US Dollar");
		CURRENCY_LIST_FULL.add("(EUR) Euro");
		CURRENCY_LIST_FULL.add("(AUD) Australian Dollar");
		CURRENCY_LIST_FULL.add("(INR) Indian Rupee");
		CURRENCY_LIST_FULL.add("(NOK) Norwegian Krone");
		CURRENCY_LIST_FULL.add("(CAD) Canadian Dollar");
		CURRENCY_LIST_FULL.add("(CNY) Yuan Renminbi");
		CURRENCY_LIST_FULL.add("(NZD) New Zealand Dollar");
		CURRENCY_LIST_FULL.add("(DKK) Danish Krone");
		CURRENCY_LIST_FULL.add("(HKD) Hong Kong Dollar");
		CURRENCY_LIST_FULL.add("(IDR) Rupiah");
		CURRENCY_LIST_FULL.add("(ILS) New Israeli Sheqel");
		CURRENCY_LIST_FULL.add("(JPY) Yen");
		CURRENCY_LIST_FULL.add("(ZAR) Rand");
		CURRENCY_LIST_FULL.add("(CHF) Swiss Franc");
		CURRENCY_LIST_FULL.add("(MXN) Mexican Peso");
		CURRENCY_LIST_FULL.add("(RUB) Russian Ruble");
		CURRENCY_LIST_FULL.add("(SAR) Saudi Riyal");
		CURRENCY_LIST_FULL.add("(SGD) Singapore Dollar");
		CURRENCY_LIST_FULL.add("(SEK) Swedish Krona");
		CURRENCY_LIST_FULL.add("(TWD) New Taiwan Dollar");
		CURRENCY_LIST_FULL.add("(TRY) Turkish Lira");
		CURRENCY_LIST_FULL.add("(AED) UAE Dirham");

		// GBP is added last in every list, at index 23, so its entries stay aligned even though it
		// appears out of order here.
		CURRENCY_LIST_FULL.add("(GBP) Pound Sterling");

		CURRENCY_LIST_ISO.add("USD");
		CURRENCY_LIST_ISO.add("EUR");
		CURRENCY_LIST_ISO.add("AUD");
		CURRENCY_LIST_ISO.add("INR");
		CURRENCY_LIST_ISO.add("NOK");
		CURRENCY_LIST_ISO.add("CAD");
		CURRENCY_LIST_ISO.add("CNY");
		CURRENCY_LIST_ISO.add("NZD");
		CURRENCY_LIST_ISO.add("DKK");
		CURRENCY_LIST_ISO.add("HKD");
		CURRENCY_LIST_ISO.add("IDR");
		CURRENCY_LIST_ISO.add("ILS");
		CURRENCY_LIST_ISO.add("JPY");
		CURRENCY_LIST_ISO.add("ZAR");
		CURRENCY_LIST_ISO.add("CHF");
		CURRENCY_LIST_ISO.add("MXN");
		CURRENCY_LIST_ISO.add("RUB");
		CURRENCY_LIST_ISO.add("SAR");
		CURRENCY_LIST_ISO.add("SGD");
		CURRENCY_LIST_ISO.add("SEK");
		CURRENCY_LIST_ISO.add("TWD");
		CURRENCY_LIST_ISO.add("TRY");
		CURRENCY_LIST_ISO.add("AED");

		// Must stay at the same position as "(GBP) Pound Sterling" in the full-name list.
		CURRENCY_LIST_ISO.add("GBP");

		CURRENCY_LIST_SYMBOL.add("$");
		CURRENCY_LIST_SYMBOL.add("€");
		CURRENCY_LIST_SYMBOL.add("$");
		CURRENCY_LIST_SYMBOL.add("₹");
		CURRENCY_LIST_SYMBOL.add("kr");
		CURRENCY_LIST_SYMBOL.add("$");
		CURRENCY_LIST_SYMBOL.add("¥");
		CURRENCY_LIST_SYMBOL.add("$");
		CURRENCY_LIST_SYMBOL.add("kr");
		CURRENCY_LIST_SYMBOL.add("$");
		CURRENCY_LIST_SYMBOL.add("Rp");
		CURRENCY_LIST_SYMBOL.add("₪");
		CURRENCY_LIST_SYMBOL.add("¥");
		CURRENCY_LIST_SYMBOL.add("R");
		CURRENCY_LIST_SYMBOL.add("CHF");
		CURRENCY_LIST_SYMBOL.add("$");
		CURRENCY_LIST_SYMBOL.add("руб.");
		CURRENCY_LIST_SYMBOL.add("﷼");
		CURRENCY_LIST_SYMBOL.add("$");
		CURRENCY_LIST_SYMBOL.add("kr");
		CURRENCY_LIST_SYMBOL.add("NT$");
		CURRENCY_LIST_SYMBOL.add("TR");
		CURRENCY_LIST_SYMBOL.add("د.إ");

		// The symbol list reuses "$", "kr" and "¥" for several currencies, so a symbol alone does
		// not identify a currency; look up by index.
		CURRENCY_LIST_SYMBOL.add("£");

		CURRENCY_LIST_CENT_SYMBOL.add("¢");
		CURRENCY_LIST_CENT_SYMBOL.add("¢");
		CURRENCY_LIST_CENT_SYMBOL.add("AU¢");
		CURRENCY_LIST_CENT_SYMBOL.add("p");
		CURRENCY_LIST_CENT_SYMBOL.add("øre");
		CURRENCY_LIST_CENT_SYMBOL.add("CA¢");
		CURRENCY_LIST_CENT_SYMBOL.add("角");
		CURRENCY_LIST_CENT_SYMBOL.add("NZ¢");
		CURRENCY_LIST_CENT_SYMBOL.add("Øre");
		CURRENCY_LIST_CENT_SYMBOL.add("Cent");
		CURRENCY_LIST_CENT_SYMBOL.add("Sen");
		CURRENCY_LIST_CENT_SYMBOL.add("ag");
		CURRENCY_LIST_CENT_SYMBOL.add("sen");
		CURRENCY_LIST_CENT_SYMBOL.add("ZAC");
		CURRENCY_LIST_CENT_SYMBOL.add("CHC");
		CURRENCY_LIST_CENT_SYMBOL.add("MX¢");
		CURRENCY_LIST_CENT_SYMBOL.add("коп.");
		CURRENCY_LIST_CENT_SYMBOL.add("SAH");
		CURRENCY_LIST_CENT_SYMBOL.add("SG¢");
		CURRENCY_LIST_CENT_SYMBOL.add("öre");
		CURRENCY_LIST_CENT_SYMBOL.add("NT¢");
		CURRENCY_LIST_CENT_SYMBOL.add("Kr");
		CURRENCY_LIST_CENT_SYMBOL.add("AEF");

		// Each list ends with 24 entries; adding a currency means adding one entry to all four
		// lists at the same position.
		CURRENCY_LIST_CENT_SYMBOL.add("p");

	}
	/**
	 * Function to change the position of currencies in the array lists.
	 * @param first index of the first currency
	 * @param second index of the second currency
	 */
	public static void swapCurrencyList(int first, int second) {
		// Unlike the getters, this does not fill empty lists first, so calling it before any
		// getter or the constructor throws IndexOutOfBoundsException. Example: swapCurrencyList(0,
		// 23) moves GBP to index 0 and USD to index 23 in all four lists.
		swapRows(CURRENCY_LIST_FULL, first, second);
		swapRows(CURRENCY_LIST_ISO, first, second);
		swapRows(CURRENCY_LIST_SYMBOL, first, second);
		swapRows(CURRENCY_LIST_CENT_SYMBOL, first, second);
	}

	private static void swapRows(ArrayList<String> inputList, int first,
			int second) {
		// Saves the first element before it is overwritten; when first equals second the list is
		// left unchanged.
		String previous = inputList.get(first);
		inputList.set(first, inputList.get(second));
		inputList.set(second, previous);
	}
}
