package com.belbelio.android.util;

public class AppConstants {
	
	public static final String DEFAULT_LANGUAGE = "en";
	/**
	 * 120000 ms is 2 minutes. SHORT_DELAY_MS is 3 seconds.
	 */
	public static final long SESSION_TIMEOUT_MS = 120000;
    public static final long SHORT_DELAY_MS = 3000;
    public static final String TOPUP_PRODUCT_ID = "com.nasp.plingm.topup.0";
    public static final String DEFAULT_CURRENCY_CODE = "GBP";

    public static final String THEME_INTENT_EXTRA = "zalteria_theme_intent";
    public static final String THEME_ID_EXTRA = "zalteria_theme_id";
    public static final String PLAY_STORE_LABEL = "Play Store";
    public static final String MARKET_URL_PREFIX = "market://details?id=";
    public static final String PLAY_STORE_WEB_URL_PREFIX = "https://play.google.com/store/apps/details?id=";

    /**
     * These fragments start with "&", so they are meant to be appended to a URL that already has a
     * query. For example, CARD_PAYMENT_SUFFIX is "&pt=CC&ua=android".
     */
    public static final String PAYMENT_TYPE_MOBILE = "M";
    public static final String UA_ANDROID_SUFFIX = "&ua=android";
    public static final String PT_PARAM_PREFIX = "&pt=";
    public static final String PAYMENT_TYPE_CARD = "CC";
    public static final String CARD_PAYMENT_SUFFIX = PT_PARAM_PREFIX + PAYMENT_TYPE_CARD + UA_ANDROID_SUFFIX;
    public static final String PAYMENT_TYPE_PAYPAL = "PP";
    public static final String PAYPAL_PAYMENT_SUFFIX = PT_PARAM_PREFIX + PAYMENT_TYPE_PAYPAL + UA_ANDROID_SUFFIX;
    public static final String PAYMENT_TYPE_VOUCHER = "VR";
    public static final String VOUCHER_PAYMENT_SUFFIX = PT_PARAM_PREFIX + PAYMENT_TYPE_VOUCHER + UA_ANDROID_SUFFIX;
    public static final String BUNDLE_CONTACT_ID_KEY = "bundle_data_contact_id";

}
