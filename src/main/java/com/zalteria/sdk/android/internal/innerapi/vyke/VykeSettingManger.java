/*
 * Persists calling-rate JSON per currency in a private SharedPreferences file, encrypting the
 * values with SimpleCrypto. It keeps the text of the most recently read or stored currency in
 * memory. The single instance is created on the first getInstance call and opens its preferences
 * through the context ZalteriaSDK supplies. storeRates writes through to storage and refreshes the
 * memory copy, while getRates decrypts from storage only when the requested currency differs from
 * the one held.
 */
package com.zalteria.sdk.android.internal.innerapi.vyke;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalteria.sdk.android.internal.service.util.SimpleCrypto;
import com.zalteria.sdk.android.ZalteriaSDK;

public class VykeSettingManger {
	private static final boolean DBG = false;
	private static final String TAG = "VykeSettingManger";
	private static final String PREFS_FILE_NAME = "sdk_vyke_settings";


	private SharedPreferences mPrefs;
	private static String CRYPTO_KEY = "vyke_settings";
	private static final String KEY_RATES = "rates";

	private static VykeSettingManger mInstance;

	/**
	 * Caches one currency only, so alternating between two currencies decrypts from storage on
	 * every call.
	 */
	private volatile String mCachedRates;
	private volatile boolean mHasRates;
	private volatile String mCachedCurrency;

	/**
	 * Needs ZalteriaSDK.getContext() to be set before the first getInstance() call.
	 */
	private VykeSettingManger() {
		Context mContext;
		mContext = ZalteriaSDK.getContext();
		mPrefs = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * An empty key is ignored, and an empty or null value is stored as an empty string without
	 * encryption. commit writes synchronously on the calling thread.
	 */
	private void encryptAndCommitString(String key, String value) {
		if (TextUtils.isEmpty(key)) {
			return;
		}

		SharedPreferences preferences = openSharedSettings(ZalteriaSDK.getContext());

		String cryptedValue = "";

		if (!TextUtils.isEmpty(value)) {
			cryptedValue = SimpleCrypto.encrypt(value, CRYPTO_KEY);
		}

		preferences.edit().putString(key, cryptedValue).commit();
	}

	/**
	 * A missing or empty entry returns an empty string and skips decryption.
	 */
	private String fetchSecuredString(String key) {
		SharedPreferences preferences = openSharedSettings(ZalteriaSDK.getContext());

		String originalValue = preferences.getString(key, null);

		if (originalValue != null && originalValue.length() > 0) {
			return SimpleCrypto.decrypt(originalValue, CRYPTO_KEY);
		} else {
			return "";
		}
	}

	public static VykeSettingManger getInstance() {
		if (mInstance == null) {
			mInstance = new VykeSettingManger();
		}

		return mInstance;
	}

	private SharedPreferences openSharedSettings(Context context) {
		return mPrefs;
	}


	public String getRates(String currencyCode) {
		// Example: getRates("USD") then getRates("EUR") reads storage twice, under keys ratesUSD
		// and ratesEUR; a second getRates("EUR") is then answered from memory.
		if (!mHasRates || !TextUtils.equals(mCachedCurrency, currencyCode)) {
			mCachedRates = fetchSecuredString(KEY_RATES + currencyCode);
			mCachedCurrency = currencyCode;

			mHasRates = true;
		}

		return mCachedRates;
	}

	public void storeRates(String currencyCode, String rates) {
		encryptAndCommitString(KEY_RATES + currencyCode, rates);

		// A null value is held as an empty string, which is what a later read from storage would
		// also return.
		mCachedRates = rates != null ? rates : "";
		mCachedCurrency = currencyCode;

		mHasRates = true;
	}
}
