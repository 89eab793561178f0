/*
 * Holds the shared constants for the web API clients and a static app identity (package name,
 * display name and version) that init() fills in. init() reads the context from
 * ZalteriaSDK.getContext() and uses it right away, so it has to run once that context exists and
 * before anything reads mAppName, mAppPackageName or mAppVersion. If the package lookup throws
 * NameNotFoundException, the name and version fall back to DEFAULT_APP_NAME and
 * DEFAULT_APP_VERSION.
 */
package com.zalteria.sdk.android.internal.common.webapi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zalteria.sdk.android.ZalteriaSDK;

public abstract class AbstractWebApiClient {
    protected static final String V1 = "v1";
    protected static final String V1Dot5 = "v1.5";
    protected static final String V2 = "v2";
    protected static final String V3 = "v3";
    protected static final String V4 = "v4";

    protected static final String MODE_SANDBOX = "SANDBOX";
    protected static final String MODE_PRODUCTION = "PRODUCTION";

    protected static String SERVER_HOSTNAME;

    protected static final String VALIDATE_CODE_PROCEDURE_PRELOGIN = "PRELOGIN";
    protected static final String VALIDATE_CODE_PROCEDURE_CHANGE_PHONENUMBER = "CHANGE_PHONENUMBER";

    public enum PrecedureType {
        PreLogin,
        ChangePhoneNumber
    }

    protected static String DEVICE_OS = "Android";

    protected static final String VALIDATE_TYPE_SMS = "SS";

    protected static final String VALIDATE_TYPE_VV = "VV";

    protected static final String STORE_NAME = "play";

    protected static final String DEFAULT_APP_NAME = "Plingm";

    protected static final String DEFAULT_APP_VERSION = "1.6.2";

    public static final String USER_CONTAINER_TYPE_STANDARD = "standard";
    public static final String USER_CONTAINER_TYPE_BUSINESS = "business";


    public static String FLAGS_ZIP_FILE_NAME = "getallflags.zip";

    /**
     * These three start out empty and keep empty values until init() has run.
     */
    protected static String mAppName = "";
    protected static String mAppPackageName = "";
    protected static String mAppVersion = "";

    public static final String KEY_LI_TOKEN = "li_token";
    public static final String KEY_LI_TOKEN_SECRET = "li_token_secret";
    public static final String KEY_LI_URL = "li_url";
    public static final String KEY_LI_EXPIRATION_TIME = "li_exp_time";

    /**
     * Package name is assigned before the try block, so it stays set even when the lookup fails
     * and only the name and version fall back to defaults.
     */
    public static void init() {
        Context applicationContext = ZalteriaSDK.getContext();
        mAppPackageName = applicationContext.getPackageName();

        try {
            PackageManager pm = applicationContext.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(mAppPackageName, 0);

            // labelRes is the resource id of the application label, and the label text is resolved
            // through the context's resources.
            int nameResource = applicationContext.getApplicationInfo().labelRes;
            mAppName = applicationContext.getString(nameResource);
            // Version combines the name and the code, for example versionName "2.1" with
            // versionCode 45 gives "2.1(45)".
            mAppVersion = packageInfo.versionName + "(" + packageInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            mAppName = DEFAULT_APP_NAME;
            mAppVersion = DEFAULT_APP_VERSION;
        }
    }

    public static final String CUSTOMER_ID = "customerId";

    protected static final String USER_CONTAINER = "userContainer";
    protected static final String ADDRESS_BOOK = "addressBook";
}
