/*
 * Stores app settings as key-value pairs in one SharedPreferences file, reached through a single
 * shared instance. Startup code calls init once with the Application, and from then on callers use
 * getInstance and read or write values by the KEY_ constants declared here. Each getter passes its
 * default straight through to SharedPreferences. Each setter stages the value on one long-lived
 * editor and commits it at once, so every write reaches storage before the call returns.
 */
package com.belbelio.android.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide wrapper over one private SharedPreferences file; init must run before getInstance.
 */
public class AppPreferences {

    /**
     * These strings are the names stored in the file, so changing one makes values already saved
     * under the old string unreachable.
     */
    public static final String KEY_GCM_PUSH_COUNT = "gcm_push_count";
    public static final String KEY_PENDING_REWARDS = "pending_rewards";
    public static final String KEY_IS_SOMEBODY_INVITED = "is_somebody_invited";
    public static final String KEY_NEWS_UPDATE = "PREF_NEWS_UPDATE";
    public static final String KEY_WIFI_ONLY = "PREF_WIFI_ONLY";
    public static final String KEY_LOCAL_CONTENT = "PREF_LOCAL_CONTENT";
    public static final String KEY_EXPORT_OPTION_TYPE = "EXPORT_OPTION_TYPE";
    /**
     * Set once by init and never cleared, so it lives for the rest of the process.
     */
    private static AppPreferences instance;
    /**
     * Changing this name points the class at a different file and leaves earlier saved values in
     * the old one.
     */
    private static final String PREFERENCES_NAME = "zalteria_preference";
    public static final String KEY_LAST_BACKUP_SYNC_TIME = "KEY_LAST_BACKUP_SYNC_TIME";

    public static final String KEY_LAST_MENU_SHOWN_ID = "LAST_MENU_SHOWN_ID";
    public static final String KEY_LAST_MENU_SHOWN_TITLE = "LAST_MENU_SHOWN_TITLE";
    public static final String KEY_LAST_MENU_SHOWN_SUB_CONTACT_GROUP_ID = "LAST_MENU_SHOWN_SUB_CONTACT_GROUPID";
    public static final String KEY_HOME_SETTING_CREDIT = "HOME_SETTING_CREDIT";
    public static final String KEY_HOME_SETTING_RECENT_CALL = "HOME_SETTING_RECENT_CALL";
    public static final String KEY_HOME_SETTING_RECENT_CALL_COUNT = "HOME_SETTING_RECENT_CALL_COUNT";

    public static final String KEY_MY_PROFILE_USER_PROFILE_IMG_PATH = "MY_PROFILE_USER_PROFILE_IMG_PATH";
    public static final String KEY_MY_PROFILE_USER_COVERSHOT_IMG_PATH = "MY_PROFILE_USER_COVERSHOT_IMG_PATH";

    public static final String KEY_DEFAULT_CURRENCY_CODE = "default_currency_code";

    public static final String KEY_APP_AGREEMENT = "app_agreement";

    public static final String KEY_HAS_ASKED_PERMISSION = "has_asked_permission";

    public static final String KEY_NEED_TO_UPDATE_REWARD = "need_to_update_reward";

    public static final String KEY_ACCEPTED_TERMS = "accepted_terms";

    public static final String KEY_NETWORK_MODE = "network_mode";

    public static final String KEY_FCM_TOKEN = "fcm_token";

    public static final String KEY_MOBILE_NUMBER_PRE_VALIDATION = "mobile_number_pre_validation";
    public static final String KEY_COUNTRY_CODE_PRE_VALIDATION = "country_code_pre_validation";

    public static final String KEY_INVITATION_TITLE = "invitation_title";
    public static final String KEY_INVITATION_DESCRIPTION = "invitation_description";

    public static final String KEY_HAS_INVITATION_REWARD = "has_invitationreward";

    public static final String KEY_INVITATION_LANGUAGE = "invitation_language";

    public static final String KEY_INVITATION_CURRENCY = "invitation_currency";

    public static final String KEY_RECEIVED_REWARDS = "received_rewards";


    /**
     * Both are created once in the constructor, and every put method reuses this editor instead of
     * calling edit() per write.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private AppPreferences(final Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static AppPreferences getInstance() {
        if (instance == null) {
            // Fails fast when init has not run yet; there is no lazy fallback.
            throw new RuntimeException("Must run init(Application application) before an instance can be obtained");
        }

        return instance;
    }

    /**
     * Calls after the first do nothing, so the first Application passed in decides the context.
     */
    public static void init(final Application application) {
        if (instance == null) {
            // Using the application context ties the preferences to the process rather than to any
            // Activity.
            instance = new AppPreferences(application.getApplicationContext());
        }
    }

    /**
     * The Boolean default is unboxed when passed on, so a null default throws
     * NullPointerException. All getters return the default when the key is absent, and
     * SharedPreferences throws ClassCastException if the key holds another type.
     */
    public boolean getBoolean(final String key, final Boolean defaultvalue) {
        return preferences.getBoolean(key, defaultvalue);
    }

    public int getInt(final String key, final int defaultvalue) {
        return preferences.getInt(key, defaultvalue);
    }

    public long getLong(final String key, final long defaultvalue) {
        return preferences.getLong(key, defaultvalue);
    }

    public String getString(final String key, final String defaultvalue) {
        return preferences.getString(key, defaultvalue);
    }

    public void putBoolean(final String key, final boolean value) {
        editor.putBoolean(key, value);
        // commit writes synchronously on the calling thread, and its boolean result is not
        // returned to the caller.
        editor.commit();
    }

    public void putInt(final String key, final int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    public void putLong(final String key, final long value) {
        editor.putLong(key, value);
        editor.commit();
    }

    public void putString(final String key, final String value) {
        editor.putString(key, value);
        editor.commit();
    }
}
