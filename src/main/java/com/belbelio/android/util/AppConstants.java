/*
 * Collects app-wide constants: timeouts, store and payment URL pieces, broadcast action strings,
 * request codes and selection limits. The private constructor stops anyone from creating an
 * instance.
 */
package com.belbelio.android.util;

public class AppConstants {
	
	public static final String DEFAULT_LANGUAGE = "en";
	/**
	 * 120000 ms is two minutes; SHORT_DELAY_MS below is three seconds.
	 */
	public static final long SESSION_TIMEOUT_MS = 120000;
    public static final long SHORT_DELAY_MS = 3000;
    public static final String TOPUP_PRODUCT_ID = "com.nasp.plingm.topup.0";
    public static final String DEFAULT_CURRENCY_CODE = "GBP";

    public static final String THEME_INTENT_EXTRA = "zalteria_theme_intent";
    public static final String THEME_ID_EXTRA = "zalteria_theme_id";
    public static final String PLAY_STORE_LABEL = "Play Store";
    /**
     * Each prefix is completed by appending an app id. The market: form and
     * PLAY_STORE_WEB_URL_PREFIX point at the same store page, one as a scheme link and one over
     * https.
     */
    public static final String MARKET_URL_PREFIX = "market://details?id=";
    public static final String PLAY_STORE_WEB_URL_PREFIX = "https://play.google.com/store/apps/details?id=";

    public static final String PAYMENT_TYPE_MOBILE = "M";
    public static final String UA_ANDROID_SUFFIX = "&ua=android";
    public static final String PT_PARAM_PREFIX = "&pt=";
    public static final String PAYMENT_TYPE_CARD = "CC";
    /**
     * Concatenated at compile time, "&pt=" + "CC" + "&ua=android" gives "&pt=CC&ua=android". The
     * PayPal and voucher suffixes follow the same pattern with "PP" and "VR". Each starts with
     * "&", so it belongs after a query string that already has its "?".
     */
    public static final String CARD_PAYMENT_SUFFIX = PT_PARAM_PREFIX + PAYMENT_TYPE_CARD + UA_ANDROID_SUFFIX;
    public static final String PAYMENT_TYPE_PAYPAL = "PP";
    public static final String PAYPAL_PAYMENT_SUFFIX = PT_PARAM_PREFIX + PAYMENT_TYPE_PAYPAL + UA_ANDROID_SUFFIX;
    public static final String PAYMENT_TYPE_VOUCHER = "VR";
    public static final String VOUCHER_PAYMENT_SUFFIX = PT_PARAM_PREFIX + PAYMENT_TYPE_VOUCHER + UA_ANDROID_SUFFIX;
    public static final String BUNDLE_CONTACT_ID_KEY = "bundle_data_contact_id";

    public static final String ACTION_UPDATE_CREDIT_INFO = "com.belbelio.update_credit_info";

    public static final String ACTION_NEW_CONTACT = "com.belbelio._new_contact";
    public static final String ACTION_INVITE_PENDING_REWARDS = "com.belbelio.invite.pending_rewards";
    public static final String ACTION_CAMPAIGN_UPDATE = "com.belbelio.campaign.update";


    // group private
    public static final String HOME_SCREEN_GROUP_PRIVATE = "COM.VOCA.ANDROID.HOME_SCREEN_GROUP_PRIVATE";
    public static final String COLLEAGUES_GROUP_PRIVATE = "COM.VOCA.ANDROID.COLLEAGUESGROUP_PRIVATE";
    public static final String FAMILY_GROUP_PRIVATE = "COM.VOCA.ANDROID.FAMILY_GROUP_PRIVATE";

    /**
     * These are the distinct ints 101 to 104. Keeping them distinct is what lets one request be
     * told from another.
     */
    public static final int REQUEST_CODE_101 = 101;
    public static final int REQUEST_CODE_102 = 102;
    public static final int REQUEST_CODE_103 = 103;
    public static final int REQUEST_CODE_104 = 104;

    public static final int DEFAULT_LIMIT = 2000;

    public static final int SELECTION_MODE_MULTI = 2;

    public static final String EXTRA_CURRENT_SELECTED_COUNT = "CURRENT_SELECTED_COUNT";

    public static final String TYPE_MESSAGE = "TYPE_MESSAGE";

    public static final String EXTRA_SELECTED_TYPE = "SELECTED_TYPE";

    public static final String TYPE_RECENT_CALL = "TYPE_RECENT_CALL";

    public static final String TYPE_CONTACT = "TYPE_CONTACT";

    /**
     * The upper bound is seven items. SELECTION_TYPE_1 to SELECTION_TYPE_4 below are just the ints
     * 1 to 4.
     */
    public static final int MAX_SELECTION_COUNT = 7;

    public static final int SELECTION_TYPE_1 = 1;

    public static final int SELECTION_TYPE_2 = 2;

    public static final int SELECTION_TYPE_3 = 3;

    public static final int SELECTION_TYPE_4 = 4;

    public static final String EXTRA_PHONE_NUMBER = "PARAM_PHONE_NUMBER";

    private AppConstants() {
    }

}
