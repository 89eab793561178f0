/*
 * Looks up international calling rates for a currency and answers per-number price queries from
 * them. Rates come from the network through WebApiClientV2 and are persisted as raw JSON through
 * VykeSettingManger. They are parsed into VykeRates held in a static in-memory map keyed by
 * currency code. A phone-number query runs on the shared executor, resolves the number's country
 * and type, and answers from memory, from storage or from a fresh network read. Every access to
 * the static map is synchronized on the map itself, because queries and refreshes run on different
 * threads.
 */
package com.zalteria.sdk.android.internal.innerapi.vyke;

import android.text.TextUtils;

import com.zalteria.sdk.android.ErrorCodes;
import com.zalteria.sdk.android.internal.common.NetworkUtility;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;
import com.zalteria.sdk.android.internal.common.webapi.WebApiClientV2;
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager;
import com.zalteria.sdk.android.internal.main.ThreadsManager;
import com.zalteria.sdk.android.CallController;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VykePaymentUtils {

	protected static final String TAG = "VykePaymentUtils";
	protected static final boolean DBG = false;

	/**
	 * Per-currency parsed rates shared by all threads; entries are added only after a successful
	 * network read and parse, never from stored data.
	 */
	private static HashMap<String, VykeRates> mDestinationRateCache = new HashMap<String, VykeRates>();

	/**
	 * Runs on a background thread. On a cache miss the callback can fire twice: once with the
	 * stored rates, which may be null, and again from a separate thread if the network read
	 * succeeds. The two calls come from different threads and their order is not fixed.
	 */
	private static void doQueryPhoneNumberPriceInBG(final String dstPhoneNumber, final String currencyCode,final IAVykeModuleManager.QueryCallPriceForPhoneNumberCallback callback){

		// Both inputs must be non-empty; otherwise the callback gets INVALID_PARAMETER and nothing
		// is looked up.
		if (TextUtils.isEmpty(dstPhoneNumber) || TextUtils.isEmpty(currencyCode)) {
			callback.onError(ErrorCodes.INVALID_PARAMETER,
					ErrorCodes.getErrorMessage(ErrorCodes.INVALID_PARAMETER));

			return;
		}

		VykeRates countryRates = null;
		ZKPhoneNumberUtil.PhoneNumberDetailInfo phoneNumberDetailInfo = new ZKPhoneNumberUtil.PhoneNumberDetailInfo();
		ZKPhoneNumberUtil.toLeadingPlugsFormatAndGetCountryISO(dstPhoneNumber, phoneNumberDetailInfo);

		String isoCode;
		CallController.PhoneNumberType phoneNumberType;

		// An unparseable number falls back to the user's own country with type UNKNOWN, so a price
		// can still be found for that country.
		if (!phoneNumberDetailInfo.isValid) {

			isoCode = SettingsManager.getInstance().getIsoCode();
			phoneNumberType = CallController.PhoneNumberType.UNKNOWN;

		} else {

			isoCode = phoneNumberDetailInfo.countryISO;
			phoneNumberType = phoneNumberDetailInfo.numberType;

		}

		// Example: a valid number in GB while the user's setting is US gives false; an invalid
		// number puts the user's own code on both sides.
		final boolean isUserCountry = isoCode.equals(SettingsManager.getInstance().getIsoCode());

		VykeRates cachedRates;
		synchronized (mDestinationRateCache) {
			cachedRates = mDestinationRateCache.get(currencyCode);
		}
		if (cachedRates == null) {

			// Answer from the stored rates now and refresh them from the network in the background
			countryRates = getCallPricesForAllCountriesLocally(currencyCode);

			// Refreshes from the network without holding up the reply. A successful read also
			// fills the memory map, so later queries for this currency take the cached branch.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					VykeRates vykeRates = readPricesFromNetwork(currencyCode, null);

					if (vykeRates != null) {
						sendPriceUpdateCallback(callback, vykeRates,isoCode, isUserCountry, phoneNumberType, dstPhoneNumber);
					}
				}
			});

			thread.start();

		} else {
			countryRates = cachedRates;
		}

        sendPriceUpdateCallback(callback, countryRates,isoCode, isUserCountry, phoneNumberType, dstPhoneNumber);
	}

	/**
	 * Always reads from the network on a new thread and ignores the memory map; onSuccess or
	 * onError is called on that thread.
	 */
	public static void getCallPricesForAllCountries(final String currencyCode, final IAVykeModuleManager.GetCallPricesCallback callback) {

		if (TextUtils.isEmpty(currencyCode)) {

			callback.onError(ErrorCodes.INVALID_PARAMETER, ErrorCodes.getErrorMessage(ErrorCodes.INVALID_PARAMETER));
			return;
		}

		final Runnable runnable = new Runnable() {
			@Override
			public void run() {

				readPricesFromNetwork(currencyCode, callback);
			}
		};

		final Thread thread = new Thread(runnable, "Reading calling prices");

		thread.start();
	}

	/**
	 * Returns the memory entry if there is one; otherwise it parses the stored JSON for that
	 * currency without adding it to the memory map. If nothing is stored or the text is not valid
	 * JSON, the parse exception leaves json null and the result is null.
	 */
	public static VykeRates getCallPricesForAllCountriesLocally(final String currencyCode) {

		synchronized (mDestinationRateCache) {
			if (mDestinationRateCache.containsKey(currencyCode)) {
				return mDestinationRateCache.get(currencyCode);
			}
		}

		String cache = VykeSettingManger.getInstance().getRates(currencyCode);
		JSONObject json = null;

		try {
			json = new JSONObject(cache);
		} catch (JSONException e) {
		}

		return parseCallRatesList(json);
	}

	/**
	 * Builds a VykeRates whose getRates map goes from country ISO code to a map of destination
	 * type to price. Returns null for null json or an empty countries array. A missing or
	 * non-array countries field throws inside the try, and the object is returned with its header
	 * values and no countries.
	 */
	private static VykeRates parseCallRatesList(JSONObject json) {

		if (null == json) {
			return null;
		}

		String currencyCode = json.optString("currencyCode");
		String denomination = json.optString("denomination");
		// Missing header fields default to empty strings and 0 through the opt calls.
		int multiplicant = json.optInt("multiplicant");

		VykeRates vykeRates = new VykeRates(currencyCode, denomination, multiplicant);

		try {
			JSONArray countries = json.getJSONArray("countries");

			if (null == countries || countries.length() <= 0) {
				return null;
			}

			for (int i = 0; i < countries.length(); i++) {
				JSONObject countryJSON = countries.optJSONObject(i);

				if (countryJSON == null) {
					continue;
				}

				String countryISOCode = countryJSON.optString("countryISOCode");

				JSONArray pricesJSONArray = countryJSON.optJSONArray("prices");


				// Countries without prices are skipped rather than stored with an empty map, so a
				// later lookup for them yields null.
				if (null == pricesJSONArray || pricesJSONArray.length() <= 0) {
					continue;
				}

				HashMap<String, Float> rates = new HashMap<>();
				HashMap<String, Double> ratesByDestination = new HashMap<>();

				for (int j = 0; j < pricesJSONArray.length(); j++) {
					JSONObject priceJSON = pricesJSONArray.optJSONObject(j);

					if (priceJSON == null) {
						continue;
					}

					String destinationType = priceJSON.optString("destinationType");
					// A missing or non-numeric price gives NaN from optDouble, and that NaN is
					// stored as is.
					float price = (float) priceJSON.optDouble("price");

					// Later puts overwrite earlier ones: a destination type listed twice with
					// prices 0.1 then 0.2 ends with 0.2. The same holds for a country code
					// repeated further on.
					ratesByDestination.put(destinationType, priceJSON.optDouble("price"));

					rates.put(destinationType, price);
				}

				vykeRates.getRates().put(countryISOCode, ratesByDestination);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return vykeRates;
	}

	/**
	 * Returns at once; the lookup and every callback run on the ThreadsManager executor or on a
	 * thread it starts. A null callback drops the request silently.
	 */
	public static void queryCallPriceForPhoneNumber(final String dstPhoneNumber, final String currencyCode,
													final IAVykeModuleManager.QueryCallPriceForPhoneNumberCallback callback) {

		if (null == callback) {
			return;
		}

		ThreadsManager.getExecService().submit(new Runnable(){

			@Override
			public void run() {
				doQueryPhoneNumberPriceInBG(dstPhoneNumber, currencyCode, callback);
			}

		});
	}

	/**
	 * Shared by both public paths: with a callback it reports the outcome, and with null it only
	 * returns the rates or null. Every failure returns null before touching the memory map.
	 */
	private static VykeRates readPricesFromNetwork(final String currencyCode, IAVykeModuleManager.GetCallPricesCallback callback) {
		ZalteriaSDK.getContext();
		WebApiClientV2 client = new WebApiClientV2();

		NetworkUtility.Response rateResponse = client.getInternationalCallRates(currencyCode, SettingsManager.getInstance().getUserContainer());

		if (null == rateResponse) {

			if (null != callback)
				callback.onError(ErrorCodes.INVALID_PARAMETER,
						ErrorCodes.getErrorMessage(ErrorCodes.INVALID_PARAMETER));

			return null;
		}

		// A non-200 status is passed through as the error code; for example, a 404 reaches onError
		// as 404 with the message for 404.
		if (rateResponse.responseCode != 200) {

			if (null != callback) callback.onError(rateResponse.responseCode,
					ErrorCodes.getErrorMessage(rateResponse.responseCode));

			return null;
		}

		String responseValue = rateResponse.responseValue;

		if (TextUtils.isEmpty(responseValue)) {

			if (null != callback) callback.onError(ErrorCodes.INVALID_PARAMETER, "");

			return null;
		}

		// The raw body is stored before it is parsed, so the stored copy is overwritten even when
		// parsing then returns null.
		VykeSettingManger.getInstance().storeRates(currencyCode, responseValue);


		JSONObject json = null;

		try {
			json = new JSONObject(responseValue);
		} catch (JSONException e) {
		}

		VykeRates rates = parseCallRatesList(json);

		if (null == rates) {

			if (null != callback) callback.onError(ErrorCodes.INVALID_PARAMETER,
					ErrorCodes.getErrorMessage(ErrorCodes.INVALID_PARAMETER));

			return null;
		}

		// The entry is cached only after parsing succeeds and before onSuccess fires, so a caller
		// reacting to onSuccess already finds it in memory.
		synchronized (mDestinationRateCache) {
			mDestinationRateCache.put(currencyCode, rates);
		}

		if (null != callback) callback.onSuccess(rates);


		return rates;
	}

	/**
	 * Always answers through onSuccess, even with no rates. Null rates leave an empty map, an
	 * empty currency and denomination, and multiplicant -1. Rates that lack the country give a
	 * null map from the lookup.
	 */
	private static void sendPriceUpdateCallback(IAVykeModuleManager.QueryCallPriceForPhoneNumberCallback callback, VykeRates vykeRates,String countryISO, boolean isUserCountry,CallController.PhoneNumberType phoneNumbertype, String dstPhoneNumber) {
		HashMap<String, Double> rateMap = new HashMap<String, Double>();

		if (vykeRates != null) {
			rateMap = vykeRates.getRates().get(countryISO);
		}

		String currencyCode = "";
		String denomination = "";
		int multiplicant = -1;
		if (vykeRates != null) {
			currencyCode = vykeRates.getCurrencyCode();
			multiplicant = vykeRates.getMultiplicant();
			denomination = vykeRates.getDenomination();
		}


		callback.onSuccess(rateMap, countryISO, isUserCountry, phoneNumbertype, currencyCode, dstPhoneNumber, multiplicant, denomination);
	}
}
