/*
 * Builds JSON request bodies for a REST account backend and sends them through ConnectionUtil or
 * NetworkUtility, each time with the basic-auth string "name:password". initialize or initializeV1
 * fills the static BASE_URL, DOMAIN_NAME and credentials that every URL helper reads, so one of
 * them must run before any request, and both end by calling checkForMigration. Most user calls
 * share one shape: the stored user token is parsed as JSON and wrapped as {"user":{"auth":token}},
 * extra fields are added, and the body is posted to a path under getUserUrl; a JSONException makes
 * the call return null. login turns the server's reply into SIP and XMPP containers and stores
 * them with the user's identity in SettingsManager. login and getMissedCall share one static
 * counter of unauthorized replies.
 */
package com.zalteria.sdk.android.internal.common.webapi;

import android.os.Build;
import android.text.TextUtils;

import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.BroadcastConstants;
import com.zalteria.sdk.android.internal.common.NetworkUtility;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.common.model.SipContainer;
import com.zalteria.sdk.android.internal.common.model.UserContainer;
import com.zalteria.sdk.android.internal.common.model.XmppContainer;
import com.zalteria.sdk.android.internal.common.util.BroadcastUtil;
import com.zalteria.sdk.android.internal.main.ZKAccountManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;
import com.zalteria.sdk.android.internal.main.contacts.ContactsSyncManager;
import com.zalteria.sdk.android.internal.main.telephony.controller.MissedCallSyncManager;
import com.zalteria.sdk.android.ServerEnvironment;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebApiClientV2 extends AbstractWebApiClient {

    private static final String TAG = WebApiClientV2.class.getSimpleName();
    private static final boolean DBG = false;
    private static String BASE_URL = "";
    /**
     * Joined as name + ":" + password by either initializer and passed unchanged to every request.
     */
    private static String BASIC_AUTHENTICATION = "";
    /**
     * Counts consecutive 401 or 404 replies to login and getMissedCall together, so failures in
     * one count toward the other. A 200 from either resets it to 0, and reaching 3 sends the
     * UserUnAuthorized broadcast and resets it.
     */
    private static int mAuthorizedCount = 0;
    /**
     * The full domain given to an initializer. Most URL helpers place it as a path segment, either
     * after "v1/rest/" or directly after BASE_URL.
     */
    private static String DOMAIN_NAME = "";
    /**
     * The first dot-separated label of DOMAIN_NAME, or the whole domain when it has no dot.
     */
    private static String DOMAIN_TRIM_NAME = "";
    /**
     * initialize sets this to its flag, but initializeV1 only ever sets it to true, so a later
     * non-production initializeV1 leaves an earlier true in place.
     */
    public static boolean isProduction = false;

    public WebApiClientV2() {
        super();
    }

    /**
     * Posts only the auth wrapper to google/products. If the stored token is not a JSON object,
     * the JSONException is printed and the method returns null, so callers must handle a null
     * response.
     */
    public static NetworkUtility.Response googleProducts() {
        String url = getUserUrl() + "google/products";
        try {
            // getUserToken must hold the text of a JSON object. The whole object becomes the value
            // of "auth", not just a single token field.
            JSONObject authJSONObject = new JSONObject(SettingsManager.getInstance().getUserToken());
            JSONObject userJSONObject = new JSONObject();
            userJSONObject.put("auth", authJSONObject);

            JSONObject params = new JSONObject();
            params.put("user", userJSONObject);

            return ConnectionUtil.getResponse(url, params, false, false, BASIC_AUTHENTICATION);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends a purchase to google/verify. The five optional fields are added only when they are
     * non-null, so the server sees the key missing rather than an explicit null.
     */
    public static NetworkUtility.Response verifyGoogleProduct(String productId, String purchaseToken, String packageId,
                                                              String profileName, String country, String city, String durationId, String vn) {
        String url = getUserUrl() + "google/verify";
        try {
            JSONObject authJSONObject = new JSONObject(SettingsManager.getInstance().getUserToken());
            JSONObject userJSONObject = new JSONObject();
            userJSONObject.put("auth", authJSONObject);

            JSONObject params = new JSONObject();

            params.put("user", userJSONObject);
            // The JSON keys here are capitalised (ProductID, Token, PackageName), unlike the
            // lower-case keys most other calls use.
            params.put("ProductID", productId);
            params.put("Token", purchaseToken);
            params.put("PackageName", packageId);

            if(profileName != null){
                params.put("ProfileName", profileName);
            }
            if(country != null){
                params.put("Country", country);
            }
            if(city != null){
                params.put("CityID", city);
            }
            if(durationId != null){
                params.put("DurationID", durationId);
            }
            if(vn != null){
                params.put("VN", vn);
            }

            return ConnectionUtil.getResponse(url, params, false, false, BASIC_AUTHENTICATION);

        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Sends a stored Play purchase to google/verify as Play returned it: the purchase data and its
     * signature, which the server checks, with the product type and the user's currency.
     */
    public static NetworkUtility.Response verifyGoogleReceipt(String productId, String purchaseData, String signature,
                                                              String type, String currencyCode) {
        String url = getUserUrl() + "google/verify";
        try {
            JSONObject userJSONObject = new JSONObject();
            userJSONObject.put("auth", new JSONObject(SettingsManager.getInstance().getUserToken()));

            JSONObject params = new JSONObject();
            params.put("user", userJSONObject);
            params.put("ProductID", productId);
            params.put("PurchaseData", purchaseData);
            params.put("Signature", signature);
            params.put("Type", type);
            params.put("Currency", currencyCode);

            return ConnectionUtil.getResponse(url, params, false, false, BASIC_AUTHENTICATION);
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Posts only the auth wrapper to the same balance URL that getBalance uses. Unlike getBalance,
     * it never adds app or device fields.
     */
    public static NetworkUtility.Response getZalteriaBalance() {
        String url = getUserUrl() + "balance";
        try {
            JSONObject authJSONObject = new JSONObject(SettingsManager.getInstance().getUserToken());
            JSONObject userJSONObject = new JSONObject();
            userJSONObject.put("auth", authJSONObject);

            JSONObject params = new JSONObject();
            params.put("user", userJSONObject);

            return ConnectionUtil.getResponse(url, params, false, false, BASIC_AUTHENTICATION);

        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Posts to the profile base URL, which ends in "profile/". "country" is always sent. name,
     * city and state are sent only when they are non-empty.
     */
    public static NetworkUtility.Response createProfile(final Profile.ProfileBuilder builder){
        String profileUrl = getProfileBaseUrl();
        try {
            JSONObject authJSONObject = new JSONObject(SettingsManager.getInstance().getUserToken());
            JSONObject userJSONObject = new JSONObject();
            userJSONObject.put("auth", authJSONObject);

            JSONObject params = new JSONObject();
            params.put("user", userJSONObject);

            String profileName = builder.getProfileName();
            String state = builder.getState();
            String city = builder.getCity();

            if (!TextUtils.isEmpty(profileName)) {
                params.put("name", profileName);
            }

            params.put("country", builder.getCountry());

            // cityID is sent only together with a non-empty city. A city ID with no city name is
            // dropped.
            if (!TextUtils.isEmpty(city)) {
                params.put("city", city);
                params.put("cityID", builder.getCityId());
            }

            if (!TextUtils.isEmpty(state)) {
                params.put("state", state);
            }

            // A negative duration ID means "none" and leaves the key out. For example, -1 sends
            // nothing, while 0 sends "durationID":0.
            if (builder.getDurationId() >= 0) {
                params.put("durationID", builder.getDurationId());
            }

            return ConnectionUtil.getResponse(profileUrl, params, false, false, BASIC_AUTHENTICATION);

        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Posts to the bare user URL ".../user/<customerId>/" with no further path, carrying only the
     * auth wrapper.
     */
    public static NetworkUtility.Response getAllProfile(){
        String allProfileUrl = getUserUrl();
        try {

            JSONObject authJSONObject = new JSONObject(SettingsManager.getInstance().getUserToken());
            JSONObject userJSONObject = new JSONObject();
            userJSONObject.put("auth", authJSONObject);

            JSONObject params = new JSONObject();
            params.put("user", userJSONObject);

            return ConnectionUtil.getResponse(allProfileUrl, params, false, false, BASIC_AUTHENTICATION);

        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Targets profile/<profileId> like updateProfile, but sends through getPutResponse rather than
     * getResponse.
     */
    public static NetworkUtility.Response deleteProfile(String profileId){
        String deleteUrl = getProfileBaseUrl() + profileId;
        try {

            JSONObject authJSONObject = new JSONObject(SettingsManager.getInstance().getUserToken());
            JSONObject userJSONObject = new JSONObject();
            userJSONObject.put("auth", authJSONObject);

            JSONObject params = new JSONObject();
            params.put("user", userJSONObject);

            return ConnectionUtil.getPutResponse(deleteUrl, params, false, false, BASIC_AUTHENTICATION);
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * objectType becomes the JSON key, so one method can update any single profile field. For
     * example, objectType "name" with value "Home" sends {"user":{...},"name":"Home"} to
     * profile/<profileId>.
     */
    public static NetworkUtility.Response updateProfile(String profileId, String objectType, String value){
        String updateUrl  = getProfileBaseUrl() + profileId;
        try {

            JSONObject authJSONObject = new JSONObject(SettingsManager.getInstance().getUserToken());
            JSONObject userJSONObject = new JSONObject();
            userJSONObject.put("auth", authJSONObject);

            JSONObject params = new JSONObject();
            params.put("user", userJSONObject);
            params.put(objectType, value);

            return ConnectionUtil.getResponse(updateUrl, params, false, false, BASIC_AUTHENTICATION);

        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Sends both image values in one request to the same profile URL as updateProfile.
     */
    public static NetworkUtility.Response updateProfileImage(String profileId, String profileImage, String thumImage){
        String url = getProfileBaseUrl() + profileId;
        try {
            JSONObject authJSONObject = new JSONObject(SettingsManager.getInstance().getUserToken());
            JSONObject userJSONObject = new JSONObject();
            userJSONObject.put("auth", authJSONObject);

            JSONObject params = new JSONObject();
            params.put("user", userJSONObject);
            params.put("avatar", profileImage);
            params.put("thumbnail", thumImage);

            return ConnectionUtil.getResponse(url, params, false, false, BASIC_AUTHENTICATION);

        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Posts only the auth wrapper to call/callthroughnumber.
     */
    public static NetworkUtility.Response getCallThroughNumber(){
        String url = getUserUrl() + "call/callthroughnumber";
        try {
            JSONObject authJSONObject = new JSONObject(SettingsManager.getInstance().getUserToken());
            JSONObject userJSONObject = new JSONObject();
            userJSONObject.put("auth", authJSONObject);

            JSONObject params = new JSONObject();
            params.put("user", userJSONObject);

            return ConnectionUtil.getResponse(url, params, false, false, BASIC_AUTHENTICATION);

        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Posts only the auth wrapper to vn/countries.
     */
    public static NetworkUtility.Response getVirtualNumberCountries(){
        String url = getUserUrl() + "vn/countries";
        try {
            JSONObject authJSONObject = new JSONObject(SettingsManager.getInstance().getUserToken());
            JSONObject userJSONObject = new JSONObject();
            userJSONObject.put("auth", authJSONObject);

            JSONObject params = new JSONObject();
            params.put("user", userJSONObject);

            return ConnectionUtil.getResponse(url, params, false, false, BASIC_AUTHENTICATION);

        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Besides the number, sends the stored device ID under the key "uuid", and posts to
     * vn/renew/durations.
     */
    public static NetworkUtility.Response getVirtualNumberRenew(String vn){
        String url = getUserUrl() + "vn/renew/durations";
        try {
            JSONObject authJSONObject = new JSONObject(SettingsManager.getInstance().getUserToken());
            JSONObject userJSONObject = new JSONObject();
            userJSONObject.put("auth", authJSONObject);

            JSONObject params = new JSONObject();
            params.put("user", userJSONObject);
            params.put("uuid", getDeviceID());
            params.put("vn", vn);

            return ConnectionUtil.getResponse(url, params, false, false, BASIC_AUTHENTICATION);
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * The duration is sent as a JSON number under "durationID", to vn/renew.
     */
    public static NetworkUtility.Response renewProfile(String vn, int duration){
        String url = getUserUrl() + "vn/renew";
        try {
            JSONObject authJSONObject = new JSONObject(SettingsManager.getInstance().getUserToken());
            JSONObject userJSONObject = new JSONObject();
            userJSONObject.put("auth", authJSONObject);

            JSONObject params = new JSONObject();
            params.put("user", userJSONObject);
            params.put("vn", vn);
            params.put("durationID", duration);

            return ConnectionUtil.getResponse(url, params, false, false, BASIC_AUTHENTICATION);
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Posts the bundle id to bundle/buy under the user URL.
     */
    public static NetworkUtility.Response buyBundles(String id){
        String url = getBundleBaseUrl() + "buy";

        try {
            JSONObject authJSONObject = new JSONObject(SettingsManager.getInstance().getUserToken());
            JSONObject userJSONObject = new JSONObject();
            userJSONObject.put("auth", authJSONObject);

            JSONObject params = new JSONObject();
            params.put("user", userJSONObject);
            params.put("id", id);

            return ConnectionUtil.getResponse(url, params, false, false, BASIC_AUTHENTICATION);
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Sends the three numbers as given, with no formatting, to call/callback.
     */
    public static NetworkUtility.Response getCallBack(String orig, String dest, String cli) {
        String url = getUserUrl() + "call/callback";
        try {
            JSONObject authJSONObject = new JSONObject(SettingsManager.getInstance().getUserToken());
            JSONObject userJSONObject = new JSONObject();
            userJSONObject.put("auth", authJSONObject);

            JSONObject params = new JSONObject();
            params.put("orig", orig);
            params.put("dest", dest);
            params.put("cli", cli);
            params.put("user", userJSONObject);

            return ConnectionUtil.getResponse(url, params, false, false, BASIC_AUTHENTICATION);

        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Same body as getCallBack without "orig", sent to call/callthrough.
     */
    public static NetworkUtility.Response getCallThrough(String dest, String cli) {
        String url = getUserUrl() + "call/callthrough";
        try {
            JSONObject authJSONObject = new JSONObject(SettingsManager.getInstance().getUserToken());
            JSONObject userJSONObject = new JSONObject();
            userJSONObject.put("auth", authJSONObject);

            JSONObject params = new JSONObject();
            params.put("dest", dest);
            params.put("cli", cli);
            params.put("user", userJSONObject);

            return ConnectionUtil.getResponse(url, params, false, false, BASIC_AUTHENTICATION);

        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * All bundle calls build on ".../user/<customerId>/bundle/". getBundlesForAreas posts to this
     * base itself, with no suffix.
     */
    private static String getBundleBaseUrl(){
        return getUserUrl() + "bundle/";
    }

    public static NetworkUtility.Response getBundleTypes(){
        String url = getBundleBaseUrl() + "types";
        try {
            JSONObject authJSONObject = new JSONObject(SettingsManager.getInstance().getUserToken());
            JSONObject userJSONObject = new JSONObject();
            userJSONObject.put("auth", authJSONObject);

            JSONObject params = new JSONObject();
            params.put("user", userJSONObject);

            return ConnectionUtil.getResponse(url, params, false, false, BASIC_AUTHENTICATION);

        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Asks bundle/areas for one bundle type, which is sent as a JSON number.
     */
    public static NetworkUtility.Response getBundleAreas(int type){
        String url = getBundleBaseUrl() + "areas";
        try {
            JSONObject authJSONObject = new JSONObject(SettingsManager.getInstance().getUserToken());
            JSONObject userJSONObject = new JSONObject();
            userJSONObject.put("auth", authJSONObject);

            JSONObject params = new JSONObject();
            params.put("user", userJSONObject);
            params.put("type", type);

            return ConnectionUtil.getResponse(url, params, false, false, BASIC_AUTHENTICATION);

        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Posts type and area to the bundle base URL itself; the filters are in the body, not the
     * path.
     */
    public static NetworkUtility.Response getBundlesForAreas(int type, String area){
        String url = getBundleBaseUrl();
        try {
            JSONObject authJSONObject = new JSONObject(SettingsManager.getInstance().getUserToken());
            JSONObject userJSONObject = new JSONObject();
            userJSONObject.put("auth", authJSONObject);

            JSONObject params = new JSONObject();
            params.put("user", userJSONObject);
            params.put("type", type);
            params.put("area", area);

            return ConnectionUtil.getResponse(url, params, false, false, BASIC_AUTHENTICATION);

        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Posts to the balance URL. When an app ID is configured it also sends the app ID and version,
     * a device string, the language and the OS version.
     */
    public static NetworkUtility.Response getBalance() {
        String url = getUserUrl() + "balance";
        try {
            JSONObject authJSONObject = new JSONObject(SettingsManager.getInstance().getUserToken());
            JSONObject userJSONObject = new JSONObject();
            userJSONObject.put("auth", authJSONObject);

            JSONObject params = new JSONObject();
            params.put("user", userJSONObject);

            if (ZKConfigHelper.getInstance().getAppId() != null) {
                String appVersion = WebApiClientV2.getAppVersion();
                String manufacturer = getDeviceManufacturer();
                String deviceModel = getDeviceModel();
                String deviceModelVersion = getDeviceModelVersion();
                String os_version = getOSVersion();
                String appId = ZKConfigHelper.getInstance().getAppId();

                params.put("appID", appId);
                params.put("appVer", appVersion);
                // Builds "<DEVICE_OS>:<manufacturer>-<Build.DEVICE> <Build.MODEL>". For example,
                // manufacturer "Acme", device "alpha" and model "A1" give "<DEVICE_OS>:Acme-alpha
                // A1".
                params.put("device", DEVICE_OS + ":" + manufacturer + "-" + deviceModel + " " + deviceModelVersion);
                // Only the language code is sent, for example "en", not the full locale.
                params.put("lang", Locale.getDefault().getLanguage());
                params.put("osVer", os_version);
            }
            return ConnectionUtil.getResponse(url, params, false, false, BASIC_AUTHENTICATION);

        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * The amount goes out as the string it was given, with no parsing or rounding.
     */
    public static NetworkUtility.Response transferCredit(String to, String currencyCode, String amount) {
        String url = getUserUrl() + "transfer";
        try {
            JSONObject authJSONObject = new JSONObject(SettingsManager.getInstance().getUserToken());
            JSONObject userJSONObject = new JSONObject();
            userJSONObject.put("auth", authJSONObject);

            JSONObject params = new JSONObject();
            params.put("user", userJSONObject);
            params.put("recipient", to);
            params.put("currency", currencyCode);
            params.put("amount", amount);

            return ConnectionUtil.getResponse(url, params, false, false, BASIC_AUTHENTICATION);
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * An instance method, unlike most of its neighbours. It posts the auth wrapper to
     * payment/methods.
     */
    public NetworkUtility.Response getPaymentTypes() {
        String url = getUserUrl() + "payment/methods";
        try {
            JSONObject authJSONObject = new JSONObject(SettingsManager.getInstance().getUserToken());
            JSONObject userJSONObject = new JSONObject();
            userJSONObject.put("auth", authJSONObject);

            JSONObject params = new JSONObject();
            params.put("user", userJSONObject);

            return ConnectionUtil.getResponse(url, params, false, false, BASIC_AUTHENTICATION);

        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Each list entry becomes one element of the "recipients" array, in list order, sent to invite
     * under the user URL.
     */
    public static NetworkUtility.Response invite(List<String> numbers) {
        String url = getUserUrl() + "invite";
        try {
            JSONArray recepients = new JSONArray(numbers);

            JSONObject authJSONObject = new JSONObject(SettingsManager.getInstance().getUserToken());
            JSONObject userJSONObject = new JSONObject();
            userJSONObject.put("auth", authJSONObject);

            JSONObject params = new JSONObject();
            params.put("user", userJSONObject);
            params.put("recipients", recepients);

            return ConnectionUtil.getResponse(url, params, false, false, BASIC_AUTHENTICATION);
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Asks for a validation code to the new number of the signed-in user; the code is checked
     * through validatingCode.
     */
    public static NetworkUtility.Response changePhoneNumber(String phoneNumber, String countryIso) {
        String url = getUserUrl() + "phone";
        try {
            JSONObject authJSONObject = new JSONObject(SettingsManager.getInstance().getUserToken());
            JSONObject userJSONObject = new JSONObject();
            userJSONObject.put("auth", authJSONObject);

            JSONObject params = new JSONObject();
            params.put("user", userJSONObject);
            params.put("phone_number", phoneNumber);
            params.put("country_code", countryIso);
            // The code always goes by SMS here. The procedure value is an inherited constant that
            // marks the request as a number change.
            params.put("validation_type", "sms");
            params.put("procedure", VALIDATE_CODE_PROCEDURE_CHANGE_PHONENUMBER);
            params.put("use_sms_retriever", true);

            return ConnectionUtil.getResponse(url, params, false, false, BASIC_AUTHENTICATION);
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Returns the "name:password" string set by the last initializer, or an empty string if
     * neither has run.
     */
    public static String getBasicAuthString() {
        return BASIC_AUTHENTICATION;
    }

    /**
     * Sets the static connection state and then starts checkForMigration. A configured custom URL
     * takes priority; otherwise the host and port are chosen from the domain and the production
     * flag.
     */
    public static void initialize(String domain, String name, String password, boolean isProductionEnv) {
        AbstractWebApiClient.init();
        isProduction = isProductionEnv;
        DOMAIN_NAME = domain;
        BASIC_AUTHENTICATION = name +":"+password;

        String sub_domain = domain;

        // split takes a regex, so the dot is escaped as "[.]". A domain such as "test.zalteria.com"
        // gives the sub-domain "test". A domain with no dot is used whole.
        if(domain.contains(".")) {
            String[] temp = domain.split("[.]");
            if(temp!=null && temp.length >0){
                sub_domain =  temp[0];
            }
        }
        DOMAIN_TRIM_NAME = sub_domain;

        String baseUrl = ZKConfigHelper.getInstance().getCustomUrl();

        if (!TextUtils.isEmpty(baseUrl)) {
            if (!baseUrl.contains(":")) {
                baseUrl = baseUrl + ":" + "443";
            }
            if (!baseUrl.startsWith("http")) {
                baseUrl = "https://" + baseUrl;
            }
            BASE_URL = baseUrl+"/";
            checkForMigration();
            return;
        }

        // Default port. Only the five-domain gateway group listed first in each switch replaces it
        // with 8650.
        String port = "443";

        // In production, every domain outside the gateway group, whether listed or not, gets the
        // "as-prod-<sub>" host. The listed cases end in the same branch as default.
        if (isProductionEnv) {
            switch (domain) {

                case "j685uo3f04ke.zalteria.com":
                    BASE_URL = "https://" + "as-prod-" + sub_domain +
                            ".api-backend.example:";
                    break;

                case "e0344hsqgylt.zalteria.com":
                case "jcvhzwrekz4v.zalteria.com":
                case "sikgl8zt0jb9.zalteria.com":
                case "ot3cbdic4i52.zalteria.com":
                case "iqz6w9l29twa.zalteria.com":
                    BASE_URL = "https://voip-gateway.example:";
                    port = "8650";
                    break;

                case "test.zalteria.com":
                case "tqvnocfyl9hx.zalteria.com":
                case "fmbd7rrqt43i.zalteria.com":
                case "blfkfmne406w.zalteria.com":
                case "h1cclpfr4v9j.zalteria.com":
                case "cbrxbrjd4j5p.zalteria.com":
                case "cfjfqez6w8jx.zalteria.com":
                case "om4uq047kbk6.zalteria.com":
                case "cgdm9iodj5ei.zalteria.com":
                case "iuuz34964v1i.zalteria.com":
                default:
                    BASE_URL = "https://" + "as-prod-" + sub_domain +
                            ".api-backend.example:";
                    break;
            }

        } else {
            // Outside production, every domain outside the gateway group gets the "as-qa-<sub>"
            // host. For example, a domain "abc.x" gives a host beginning "as-qa-abc" on port 443.
            switch (domain) {
                case "e0344hsqgylt.zalteria.com":
                case "jcvhzwrekz4v.zalteria.com":
                case "sikgl8zt0jb9.zalteria.com":
                case "ot3cbdic4i52.zalteria.com":
                case "iqz6w9l29twa.zalteria.com":
                    BASE_URL = "https://voip-gateway.example:";
                    port = "8650";
                    break;
                case "j685uo3f04ke.zalteria.com":
                case "test.zalteria.com":
                case "tqvnocfyl9hx.zalteria.com":
                case "fmbd7rrqt43i.zalteria.com":
                case "blfkfmne406w.zalteria.com":
                case "h1cclpfr4v9j.zalteria.com":
                case "cbrxbrjd4j5p.zalteria.com":
                case "cfjfqez6w8jx.zalteria.com":
                case "om4uq047kbk6.zalteria.com":
                case "cgdm9iodj5ei.zalteria.com":
                case "iuuz34964v1i.zalteria.com":
                default:
                    BASE_URL = "https://" + "as-qa-" + sub_domain +
                            ".api-backend.example:";
                    break;
            }
        }
        // Logged before the port is appended, so the log line ends in a colon.
        ZKLog.d(TAG, "Base url : " + BASE_URL);
        // Completes the URL as host + ":" + port + "/". All path helpers rely on this trailing
        // slash.
        BASE_URL = BASE_URL + port + "/";
        checkForMigration();
    }

    /**
     * Like initialize, but the environment is an enum, the custom base URL is lowercased, a custom
     * lab name and a custom port can be given, and BASE_URL is cleared first. isProduction is only
     * ever set to true here.
     */
    public static void initializeV1(String domain, String name, String password, ServerEnvironment serverEnvironment, String customPort, String customLab, String baseUrl) {
        AbstractWebApiClient.init();
        if(serverEnvironment == ServerEnvironment.Production){
            isProduction = true;
        }

        // Cleared first so that no value from an earlier initialization survives into this one.
        BASE_URL = "";
        DOMAIN_NAME = domain;
        BASIC_AUTHENTICATION = name +":"+password;

        String sub_domain = domain;

        if(domain.contains(".")) {
            String[] temp = domain.split("[.]");
            if(temp!=null && temp.length >0){
                sub_domain =  temp[0];
            }
        }
        DOMAIN_TRIM_NAME = sub_domain;

        if (!TextUtils.isEmpty(baseUrl)) {
            // The custom URL is lowercased before the port and scheme checks. It still takes
            // priority over everything below, and customPort does not apply to it.
            baseUrl = baseUrl.toLowerCase();
            if (!baseUrl.contains(":")) {
                baseUrl = baseUrl + ":" + "443";
            }
            if (!baseUrl.startsWith("http")) {
                baseUrl = "https://" + baseUrl;
            }
            BASE_URL = baseUrl+"/";
            checkForMigration();
            return;
        }

        String port = "443";
        // Used only by the non-production branch. In production the host never includes an
        // environment name.
        String envName = "stage";

        // The production mapping gives the same results as initialize: the gateway group at port
        // 8650, and "as-prod-<sub>" for every other domain.
        if(serverEnvironment == ServerEnvironment.Production){
            switch (domain) {

                case "iuuz34964v1i.zalteria.com":
                case "cgdm9iodj5ei.zalteria.com":
                case "j685uo3f04ke.zalteria.com":
                case "test.zalteria.com":
                case "blfkfmne406w.zalteria.com":
                case "h1cclpfr4v9j.zalteria.com":
                case "cbrxbrjd4j5p.zalteria.com":
                case "fmbd7rrqt43i.zalteria.com":
                case "tqvnocfyl9hx.zalteria.com":
                    BASE_URL = "https://" + "as-prod-" + sub_domain +
                            ".api-backend.example:";
                    break;

                case "e0344hsqgylt.zalteria.com":
                case "jcvhzwrekz4v.zalteria.com":
                case "sikgl8zt0jb9.zalteria.com":
                case "ot3cbdic4i52.zalteria.com":
                case "iqz6w9l29twa.zalteria.com":
                    BASE_URL = "https://voip-gateway.example:";
                    port = "8650";
                    break;
                default:
                    BASE_URL = "https://" + "as-prod-" + sub_domain +
                            ".api-backend.example:";
                    break;
            }

        } else {
            // Builds the host label for non-production. QA gives "qa-<sub>", Lab gives "lab-<sub>"
            // unless customLab is set, and Stage gives "stage-<sub>". Any other value gives the
            // bare "stage". For example, "test.zalteria.com" in QA leads to the host prefix
            // "as-qa-test".
            switch (serverEnvironment){
                case QA:
                    envName = "qa-"+sub_domain;
                    break;
                case Lab:
                    envName = "lab-"+sub_domain;
                    if(!TextUtils.isEmpty(customLab)){
                        envName = customLab;
                    }
                    break;
                case Stage:
                    envName = "stage-"+sub_domain;
                    break;
                default:
                    envName = "stage";
                    break;
            }

            // The gateway group keeps its fixed host on port 8650. Every other domain, listed or
            // not, gets "as-" + envName. For example, Lab with customLab "mylab" gives a host
            // beginning "as-mylab".
            switch (domain) {
                case "e0344hsqgylt.zalteria.com":
                case "jcvhzwrekz4v.zalteria.com":
                case "sikgl8zt0jb9.zalteria.com":
                case "ot3cbdic4i52.zalteria.com":
                case "iqz6w9l29twa.zalteria.com":
                    BASE_URL = "https://voip-gateway.example:";
                    port = "8650";
                    break;

                case "h1cclpfr4v9j.zalteria.com":
                case "tqvnocfyl9hx.zalteria.com":
                case "fmbd7rrqt43i.zalteria.com":
                case "blfkfmne406w.zalteria.com":
                case "cbrxbrjd4j5p.zalteria.com":
                case "test.zalteria.com":
                case "j685uo3f04ke.zalteria.com":
                    BASE_URL = "https://" + "as-" + envName +
                            ".api-backend.example:";
                    break;

                case "cgdm9iodj5ei.zalteria.com":
                case "iuuz34964v1i.zalteria.com":
                default:
                    BASE_URL = "https://" + "as-" + envName +
                            ".api-backend.example:";
                    break;
            }
        }
        // A custom port overrides both 443 and the gateway's 8650. For example, "8443" gives a
        // BASE_URL ending ":8443/".
        if(!TextUtils.isEmpty(customPort)){
            port = customPort;
        }
        BASE_URL = BASE_URL + port + "/";
        checkForMigration();
    }

    private static String getV1Dot5BaseURL() {
        return BASE_URL + "v1.5/rest/" + DOMAIN_NAME + "/";
    }

    private static String getV1BaseURL() {
        return BASE_URL + "v1/rest/" + DOMAIN_NAME + "/";
    }

    private static String getProfileBaseUrl(){
        return getUserUrl() + "profile/";
    }

    /**
     * Reads the customer ID at each call, so every user URL follows the currently stored customer,
     * giving ".../v1/rest/<domain>/user/<customerId>/".
     */
    private static String getUserUrl(){
        return getV1BaseURL() + "user/" + SettingsManager.getInstance().getCustomerId() + "/";
    }

    /**
     * Uses a different layout from the v1 helpers: the domain comes directly after BASE_URL and
     * then "/v2/". No body is sent.
     */
    public NetworkUtility.Response getSupportedCountries() {
        String url = BASE_URL + DOMAIN_NAME + "/v2/signup/getsupportedcountries";
        return ConnectionUtil.getResponse(url, null, false, false, BASIC_AUTHENTICATION);
    }

    public NetworkUtility.Response getAvailableTopUps(){
        String url = getUserUrl() + "products";
        try {
            JSONObject authJSONObject = new JSONObject(SettingsManager.getInstance().getUserToken());
            JSONObject userJSONObject = new JSONObject();
            userJSONObject.put("auth", authJSONObject);

            JSONObject params = new JSONObject();
            params.put("user", userJSONObject);

            return ConnectionUtil.getResponse(url, params, false, false, BASIC_AUTHENTICATION);
        } catch (JSONException e){
        }
        return null;
    }

    public NetworkUtility.Response getBuyProductDetailById(String id){
        String url = getUserUrl() + "products/buy";
        try {
            JSONObject authJSONObject = new JSONObject(SettingsManager.getInstance().getUserToken());
            JSONObject userJSONObject = new JSONObject();
            userJSONObject.put("auth", authJSONObject);

            JSONObject params = new JSONObject();
            params.put("user", userJSONObject);
            params.put("id", id);

            return ConnectionUtil.getResponse(url, params, false, false, BASIC_AUTHENTICATION);
        } catch (JSONException e){
        }
        return null;
    }

    /**
     * Fetched with an HTTP GET using basic auth; the parsed JSON comes straight from
     * ConnectionUtil.
     */
    public JSONObject getSupportedVoiceLanguageList() {
        String url = BASE_URL + DOMAIN_NAME + "/v3/signup/getavailablevvlanguages";
        return ConnectionUtil.httpGetMethod(url, BASIC_AUTHENTICATION);
    }

    /**
     * Posts the user, push and device details to v1.5 login/<customerId>/<deviceId>. Success
     * requires a 200 reply whose body parses and yields both SIP and XMPP data; only then are the
     * containers and identity stored and true returned. Any other reply, a null response or a
     * build failure returns false without storing anything.
     */
    public static boolean login(String phoneNumber, String countryIso, String customerId, String userToken, String userNick, String userEmail, boolean isSyncIm) {
        String url = getV1Dot5BaseURL() + "login/" + customerId + "/" + getDeviceID();

        JSONObject loginResultJson = null;
        try {
            // userToken must be the text of a JSON object; otherwise the catch below returns false
            // before any request is made.
            JSONObject userJSONObject = new JSONObject(userToken);

            JSONObject user = new JSONObject();
            user.put("auth", userJSONObject);
            user.put("name", phoneNumber);
            user.put("phone_number", phoneNumber);
            if (!TextUtils.isEmpty(userEmail)) {
                user.put("email", userEmail);
            }
            if (!TextUtils.isEmpty(userNick)) {
                user.put("nickname", userNick);
            }
            user.put("country", countryIso);

            JSONObject objParamsLogin = new JSONObject();
            objParamsLogin.put("user", user);

            JSONObject parametersObjects = new JSONObject();

            String gcmRegistrationId = SettingsManager.getInstance().getGcmRegistrationId();

            // The push token is read from settings at this point. It is sent even when empty, with
            // the fixed type "gcm".
            JSONObject push = new JSONObject()
                    .put("type", "gcm")
                    .put("token", gcmRegistrationId);
            parametersObjects.put("push", push);

            String mAppName = getAppName();

            JSONObject physical = new JSONObject()
                    .put("platform", DEVICE_OS)
                    .put("model", Build.DEVICE);
            parametersObjects.put("physical", physical);

            JSONObject os = new JSONObject()
                    .put("name", DEVICE_OS)
                    .put("version", Build.VERSION.RELEASE);
            parametersObjects.put("os", os);

            JSONObject app = new JSONObject()
                    .put("name", mAppName)
                    .put("version", mAppVersion);
            parametersObjects.put("app", app);

            objParamsLogin.put("device", parametersObjects);

            // Posted through NetworkUtility directly, not ConnectionUtil, so the raw response code
            // can be checked here.
            NetworkUtility.Response response = NetworkUtility.getResponse(url, BASIC_AUTHENTICATION, objParamsLogin.toString(), null, false);
            if (response != null) {
                int responseCode = response.responseCode;
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK: {
                        mAuthorizedCount = 0;
                        String json = response.responseValue;
                        if (json != null) {
                            try {
                                // A body that does not parse leaves loginResultJson null, so the
                                // method returns false after the switch.
                                loginResultJson = new JSONObject(json);
                            } catch (JSONException e) {
                                //ignore
                            }
                        } else {
                            return false;
                        }
                    }
                    break;
                    // 401 and 404 both count as unauthorized. Starting from 0, the first two
                    // failures retry the whole login recursively with the same arguments; the
                    // third sends the broadcast, resets the counter and returns false.
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                    case HttpURLConnection.HTTP_NOT_FOUND: {
                        if(mAuthorizedCount >= 0){
                            mAuthorizedCount ++;
                        }
                        if(mAuthorizedCount == 3) {
                            BroadcastUtil.sendBroadcast(BroadcastConstants.BroadcastType.UserUnAuthorized, "User UnAuthorized");
                            mAuthorizedCount = 0;
                            break;
                        }else{
                            return login(phoneNumber, countryIso, customerId, userToken,  userNick,  userEmail, isSyncIm);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        if (loginResultJson == null) {
            return false;
        }

        // Both containers are parsed before anything is stored, so a reply missing either one
        // leaves the saved SIP, XMPP and user settings untouched.
        SipContainer sipContainer = getSipInfoV5(loginResultJson);
        if (sipContainer == null) {
            return false;
        }

        XmppContainer xmppContainer = getImInfo(loginResultJson);
        if (xmppContainer == null) {
            return false;
        }

        SettingsManager settingsManager = SettingsManager.getInstance();
        settingsManager.storeSipContainer(sipContainer);
        settingsManager.storeXmppContainer(xmppContainer);

        // The phone number, ISO code, token and customer ID are saved only after a successful
        // login. getUserUrl depends on the customer ID stored here.
        settingsManager.storeUsername(phoneNumber);
        settingsManager.setIsoCode(countryIso);
        settingsManager.setUserToken(userToken);
        settingsManager.setCustomerId(customerId);
        settingsManager.setUserLogged(true);

        // Only when asked does it start IM, contact sync and missed-call sync; otherwise the
        // caller must start them.
        if (isSyncIm) {
            ZKAccountManagerImpl.getInstance().startIMAndSyncContact();
            MissedCallSyncManager.getInstance().syncMissedCall();
        }

        return true;
    }


    /**
     * Returns true at most once while the "completeSync" flag stays set. It resolves the v1.5 host
     * to an IP and, when the active migration config says that IP needs migration, prepares a full
     * contact resync and sets the flag. The DNS lookup blocks, which is why checkForMigration runs
     * this on its own thread.
     */
    public static boolean doMigrationWork() {
        boolean isCompleteSyncTriggered = SettingsManager.getInstance().fetchBoolean("completeSync");
        boolean isCompleteSyncNeeded = false;

        if(!isCompleteSyncTriggered){
            if (ZKConfigHelper.getInstance().getBaseUrlMigration() != null) {

                String baseUrl = getV1Dot5BaseURL();
                try {
                    // Only the host part of the base URL is resolved. A host that cannot be
                    // resolved lands in the UnknownHostException catch and returns false without
                    // saving an IP.
                    InetAddress address = InetAddress.getByName(new URL(baseUrl).getHost());
                    if(address!=null) {
                        String currentIp = address.getHostAddress();

                        if(!TextUtils.isEmpty(currentIp)) {
                            if (ZKConfigHelper.getInstance().getBaseUrlMigration() != null) {
                                boolean migrationConfigIsPresent = ZKConfigHelper.getInstance().getBaseUrlMigration().isActive();

                                if (migrationConfigIsPresent) {
                                    if (ZKConfigHelper.getInstance().getBaseUrlMigration().needsMigration(currentIp)) {
                                        // The flag is read again right before acting, so a run
                                        // that set it in the meantime does not start a second
                                        // resync.
                                        isCompleteSyncTriggered = SettingsManager.getInstance().fetchBoolean("completeSync");
                                        if (!isCompleteSyncTriggered) {
                                            ContactsSyncManager.getInstance().prepareForCompleteContactSync();
                                            SettingsManager.getInstance().commitBoolean("completeSync", true);
                                            isCompleteSyncNeeded = true;
                                        }
                                    }
                                }
                            }
                            // The resolved IP is saved under "current_ip" whenever it is
                            // non-empty, whether or not migration is needed.
                            SettingsManager.getInstance().saveString("current_ip", currentIp);
                        }
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }
        return isCompleteSyncNeeded;
    }

    /**
     * Called at the end of both initializers. It does nothing while the user still needs
     * registration; otherwise it starts one background thread that forces a login when
     * doMigrationWork reports that a resync was set up.
     */
    public static void checkForMigration(){
        if(ZKAccountManagerImpl.getInstance().userNeedsRegistration()){
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean migrationOccured = doMigrationWork();
                if(migrationOccured) {
                    ZKAccountManagerImpl.getInstance().forceLogin();
                }
            }
        });
        thread.start();
    }
    /**
     * Reads the "im" block strictly: auth_token, user, domain and the xmpp server, port and
     * protocol are all required. Any missing field throws and returns null, which makes login
     * fail. Only fallback_port is optional and defaults to 443.
     */
    private static XmppContainer getImInfo(JSONObject responseObject) {
        try {
            JSONObject userInfoObject = responseObject.getJSONObject("im");

            String authToken = userInfoObject.getString("auth_token");
            String user = userInfoObject.getString("user");
            String domain = userInfoObject.getString("domain");
            JSONObject xmppObject = userInfoObject.getJSONObject("xmpp");
            String server = xmppObject.getString("server");
            int port = xmppObject.getInt("port");
            String protocol = xmppObject.getString("protocol");
            int fallbackPort = xmppObject.optInt("fallback_port", 443);

            // Values are stored as strings keyed by the enum names; for example, a port of 5222 is
            // stored as "5222".
            HashMap<String, String> xmppParams = new HashMap<>(10);
            xmppParams.put(XmppContainer.XmppContainerEnum.password.toString(), authToken);
            xmppParams.put(XmppContainer.XmppContainerEnum.jid.toString(), user);
            xmppParams.put(XmppContainer.XmppContainerEnum.domain.toString(), domain);
            xmppParams.put(XmppContainer.XmppContainerEnum.server.toString(), server);
            xmppParams.put(XmppContainer.XmppContainerEnum.port.toString(), String.valueOf(port));
            xmppParams.put(XmppContainer.XmppContainerEnum.protocol.toString(), protocol);
            xmppParams.put(XmppContainer.XmppContainerEnum.fallBackPort.toString(), String.valueOf(fallbackPort));
            XmppContainer xmppContainer = new XmppContainer();
            xmppContainer.updateValuesByMap(xmppParams);
            return xmppContainer;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static SipContainer getSipInfo(JSONObject responseObject) {
        try {
            JSONObject userInfoObject = responseObject.getJSONObject("voip");

            String authToken = userInfoObject.getString("auth_token");
            String user = userInfoObject.getString("user");
            String domain = userInfoObject.getString("domain");
            JSONObject sipObject = userInfoObject.getJSONObject("sip");
            int local_port = sipObject.getInt("local_port");
            String sipServer = sipObject.getString("server");
            int sipPort = sipObject.getInt("port");
            int registerInterval = sipObject.getInt("register_interval");
            String protocol = sipObject.getString("protocol");
            JSONObject stunObject = userInfoObject.getJSONObject("stun");
            String stunServer = stunObject.getString("server");
            JSONObject rtpObject = userInfoObject.getJSONObject("rtp");
            int localRtpPort = rtpObject.getInt("local_port");

            HashMap<String, String> sipParams = new HashMap<>(20);
            sipParams.put(SipContainer.SipContainerEnum.authPassword.toString(), authToken);
            sipParams.put(SipContainer.SipContainerEnum.sipUrl.toString(), user + "@" + domain);
            sipParams.put(SipContainer.SipContainerEnum.localSipPort.toString(), String.valueOf(local_port));
            sipParams.put(SipContainer.SipContainerEnum.outboundProxy.toString(), sipServer);
            sipParams.put(SipContainer.SipContainerEnum.outboundProxyPort.toString(), String.valueOf(sipPort));
            sipParams.put(SipContainer.SipContainerEnum.registerInterval.toString(), String.valueOf(registerInterval));
            sipParams.put(SipContainer.SipContainerEnum.sipProtocol.toString(), protocol);
            sipParams.put(SipContainer.SipContainerEnum.stunServer.toString(), stunServer);
            sipParams.put(SipContainer.SipContainerEnum.localRtpPort.toString(), String.valueOf(localRtpPort));

            SipContainer sipContainerObject = new SipContainer();
            sipContainerObject.updateValuesByMap(sipParams);
            return sipContainerObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A lenient reader of the "voip" block. Only "voip" itself and its "sip" object are required.
     * Missing strings become "" and missing numbers 0, and STUN, TURN and ICE data are kept as
     * JSON text for the container.
     */
    private static SipContainer getSipInfoV5(JSONObject responseObject) {

        JSONObject userInfoObject;

        String authToken = "";
        String username = "";

        JSONObject voipJsonObject = responseObject.optJSONObject("voip");

        if(voipJsonObject == null) {
            return null;
        }

        authToken = voipJsonObject.optString("auth_token");
        username = voipJsonObject.optString("user");

        if(authToken == null || username == null){

            userInfoObject = responseObject.optJSONObject("user");

            if(userInfoObject != null){
                if (authToken == null) {
                    JSONObject jsonObject = userInfoObject.optJSONObject("auth");
                    if (authToken == null && jsonObject != null) {
                        authToken = jsonObject.optString("token");
                    }
                }
                if (username == null) {
                    username = userInfoObject.optString("internal");
                }
            }
        }

        // A missing domain gives "", so the SIP URL below ends in "@".
        String domainStr =  voipJsonObject.optString("domain");
        JSONObject sipObject = voipJsonObject.optJSONObject("sip");
        if(sipObject == null){
            return null;
        }
        // optInt returns 0 for a missing or non-numeric port or interval, so a reply without these
        // values still produces a container.
        int local_port = sipObject.optInt("local_port");
        String sipServer = sipObject.optString("server");
        int sipPort = sipObject.optInt("port");
        int registerInterval = sipObject.optInt("register_interval");
        String protocol = sipObject.optString("protocol");

        JSONArray stunArray;

        String stunServerString = "";

        // "stun" may be a single entry or an array; always stored as an array string
        Object object = voipJsonObject.opt("stun");
        if( object != null) {
            if(!(object instanceof JSONArray)){
                // A single value is wrapped in a one-element array. For example, "stun":"s:3478"
                // is stored as ["s:3478"], so readers always get array text.
                stunArray = new JSONArray();
                stunArray.put(object);
                stunServerString = stunArray.toString();
            } else {
                stunArray = voipJsonObject.optJSONArray("stun");
                if(stunArray != null){
                    stunServerString = stunArray.toString();
                }
            }
        }

        JSONObject iceObject = voipJsonObject.optJSONObject("ice");
        JSONObject rtpObject = voipJsonObject.optJSONObject("rtp");

        // The RTP port stays 0 when the "rtp" object is absent.
        int localRtpPort = 0;
        if(rtpObject != null){
            localRtpPort = rtpObject.optInt("local_port");
        }

        // TURN and ICE are stored as their JSON text, or as "" when the reply has no such object.
        String turnServerString = "";
        JSONObject turnObject = voipJsonObject.optJSONObject("turn");
        if(turnObject != null) {
            turnServerString = turnObject.toString();
        }

        HashMap<String, String> sipParams = new HashMap<>(20);
        sipParams.put(SipContainer.SipContainerEnum.authPassword.toString(), authToken);
        sipParams.put(SipContainer.SipContainerEnum.sipUrl.toString(), username + "@" + domainStr);
        sipParams.put(SipContainer.SipContainerEnum.localSipPort.toString(), String.valueOf(local_port));
        sipParams.put(SipContainer.SipContainerEnum.outboundProxy.toString(), sipServer);
        sipParams.put(SipContainer.SipContainerEnum.outboundProxyPort.toString(), String.valueOf(sipPort));
        sipParams.put(SipContainer.SipContainerEnum.registerInterval.toString(), String.valueOf(registerInterval));
        sipParams.put(SipContainer.SipContainerEnum.sipProtocol.toString(), protocol);
        sipParams.put(SipContainer.SipContainerEnum.stunServer.toString(), stunServerString);
        sipParams.put(SipContainer.SipContainerEnum.turnServer.toString(), turnServerString);
        String iceObjectString = "";
        if(iceObject != null) {
            iceObjectString = iceObject.toString();
        }
        sipParams.put(SipContainer.SipContainerEnum.iceObject.toString(), iceObjectString);
        sipParams.put(SipContainer.SipContainerEnum.localRtpPort.toString(), String.valueOf(localRtpPort));


        SipContainer sipContainerObject = new SipContainer();
        sipContainerObject.updateValuesByMap(sipParams);
        return sipContainerObject;


    }

    public static String getDomainName() {
        return DOMAIN_NAME;
    }

    /**
     * Returns the first label of the domain computed by the last initializer, for example "abc"
     * for "abc.x".
     */
    public static String getTrimDomainName() {
        return DOMAIN_TRIM_NAME;
    }

    /**
     * The v3 base puts the domain directly after BASE_URL, like the v2 signup URLs and unlike the
     * v1 "rest" paths.
     */
    private String getV3URL() {
        return BASE_URL + DOMAIN_NAME + "/v3/";
    }

    /**
     * Builds the userContainer object used by the v3 and v2 calls. The stored token text is parsed
     * and only its "token" field is sent as userToken. A null token becomes "", which is not a
     * JSON object, so this throws JSONException. The customer ID is sent twice, as customerId and
     * as userID.
     */
    private JSONObject getUserContainer(UserContainer userObject) throws JSONException {

        String userName = userObject.getUserName();
        String phoneNumber = userObject.getPhoneNumber();
        String type = userObject.getType();
        String countryIso = userObject.getCountryISO();

        String authToken = userObject.getUserToken();
        JSONObject userJSONObject = new JSONObject(authToken == null ? "" : authToken);
        authToken = userJSONObject.optString("token");

        String password = userObject.getPassword();
        String customerId = userObject.getCustomerId();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("username", userName);
        jsonObject.put("phoneNumber", phoneNumber);
        jsonObject.put("type", type);
        jsonObject.put("countryISO", countryIso);
        jsonObject.put("userToken", authToken);
        jsonObject.put("password", password);
        jsonObject.put("customerId", customerId);
        jsonObject.put("userID", customerId);
        return jsonObject;
    }

    private static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * getDeviceModelVersion returns Build.MODEL, while getDeviceModel just below returns
     * Build.DEVICE.
     */
    private static String getDeviceModelVersion() {
        return Build.MODEL;
    }

    private static String getDeviceModel() {
        return Build.DEVICE;
    }

    private static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * The device ID comes from SettingsManager; login and getVirtualNumberRenew put it into the
     * URL or body.
     */
    public static String getDeviceID() {
        return SettingsManager.getInstance().getDeviceID();
    }

    /**
     * The purchase URLs omit the domain segment and go straight from BASE_URL to "v3/purchase/".
     */
    private String  getCreditsURL() {
        return BASE_URL + "v3/purchase/getcredits";
    }

    /**
     * This private no-argument method returns a URL. The public getExpirationTime(UserContainer)
     * further down sends the request.
     */
    private String getExpirationTime() {
        return BASE_URL + "v3/purchase/getexpirationtime";
    }

    public static String getAppName() {
        return mAppName;
    }

    private String getAppPackageName() {
        return mAppPackageName;
    }

    public static String getAppVersion() {
        return mAppVersion;
    }

    private JSONObject getAppContainer() throws JSONException {
        String appName = getAppName();
        String version = getAppVersion();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appName", appName);
        jsonObject.put("appVersion", version);
        return jsonObject;
    }

    /**
     * Uses the same Build values as registerUserV4, but under nested keys for the v2 missed-call
     * body.
     */
    public JSONObject getDeviceContainer() throws JSONException {
        String platform = getDeviceManufacturer();
        String model = getDeviceModel();
        String modelVersion = getDeviceModelVersion();
        String deviceId = getDeviceID();
        String OS = WebApiClientV2.DEVICE_OS;
        String osVersion = getOSVersion();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("platform", platform);
        jsonObject.put("model", model);
        jsonObject.put("modelVersion", modelVersion);
        jsonObject.put("deviceId", deviceId);
        jsonObject.put("OS", OS);
        jsonObject.put("osVersion", osVersion);
        return jsonObject;
    }

    /**
     * The address-book module has two versions: v4 for filtering registered users and v2 for the
     * full sync.
     */
    private String getABSModuleV4URL() {
        return BASE_URL + DOMAIN_NAME + "/v4/abs";
    }

    private String getABSModuleURL() {
        return BASE_URL + DOMAIN_NAME + "/v2/abs";
    }

    /**
     * Posts {"userContainer":..., "currencyCode":...} to the v3 purchase endpoint that lists
     * per-minute prices for all countries.
     */
    public NetworkUtility.Response getInternationalCallRates(String currencyCode, UserContainer userObject) {
        String url = getV3URL() + "purchase/getcallpriceperminutetoallcountries";

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userContainer", getUserContainer(userObject));
            jsonObject.put("currencyCode", currencyCode);
        } catch (JSONException e) {
        }

        return ConnectionUtil.getResponse(url, jsonObject, false, true, BASIC_AUTHENTICATION);
    }

    /**
     * Reads the production flag from ZKConfigHelper, not the isProduction field that the
     * initializers set, so the two can differ.
     */
    private String getModeString() {
        if(ZKConfigHelper.getInstance().isProductionEnv()){
            return "PRODUCTION";
        } else {
            return "SANDBOX";
        }
    }

    /**
     * Posts the user container and currency code to the v3 getcredits URL and returns the parsed
     * JSON reply.
     */
    public JSONObject getCredits(String currencyCode, UserContainer userObject) {
        String url = getCreditsURL();
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("userContainer", getUserContainer(userObject));
            jsonObject.put("currencyCode", currencyCode);
        } catch (JSONException e) {
        }
        return ConnectionUtil.getJsonFromServer(url, jsonObject);
    }

    /**
     * Posts only the user container to the v3 getexpirationtime URL.
     */
    public JSONObject getExpirationTime(UserContainer userObject) {
        String url = getExpirationTime();
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("userContainer", getUserContainer(userObject));
        } catch (JSONException e) {
        }
        return ConnectionUtil.getJsonFromServer(url, jsonObject);
    }

    /**
     * A GET to the v2 signup endpoint; the server works out the country from the request's IP.
     */
    public JSONObject getIdentifyCountryByIpAddress() {
        String url = BASE_URL + DOMAIN_NAME + "/v2/signup/identifycountrybyipaddress";
        return ConnectionUtil.httpGetMethod(url, BASIC_AUTHENTICATION);
    }

    /**
     * Posts the given address book object as the body to the v4 filterregisteredusers endpoint
     * with basic auth, and returns the parsed JSON reply.
     */
    public JSONObject getListOfPlingmUsers(JSONObject addressbookObject) {
        String url = getABSModuleV4URL() + "/filterregisteredusers";

        HashMap<String, String> extraHeaderMap = new HashMap<>();
        extraHeaderMap.put("Content-Encoding", "gzip");

        int size = 0;
        if (addressbookObject != null) {
            String syncObject = addressbookObject.toString();
            size = syncObject.length();
        }
        extraHeaderMap.put("Content-Length", size + "");

        return ConnectionUtil.getJsonFromServer(url, BASIC_AUTHENTICATION, addressbookObject,null,false);
    }

    /**
     * Posts the call ID and rating to quality_rating/<customerId>, a v1 path with no trailing
     * slash. Returns true only for a 200 reply; a null response or any other code gives false.
     */
    public boolean sendCallRating(String callId, int rating){
        String url = getV1BaseURL() + "quality_rating/" + SettingsManager.getInstance().getCustomerId();

        JSONObject params = new JSONObject();
        HashMap<String, String> extraHeaderMap = new HashMap<>();

        try {
            JSONObject authJSONObject = new JSONObject(SettingsManager.getInstance().getUserToken());
            JSONObject userJSONObject = new JSONObject();
            userJSONObject.put("auth", authJSONObject);

            params.put("user", userJSONObject);
            params.put("call_id", callId);
            params.put("rating", rating);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        NetworkUtility.Response response = NetworkUtility.getResponse(url, BASIC_AUTHENTICATION, params.toString(), extraHeaderMap, false);
        if(response == null) {
            return false;
        }
        if (response.responseCode == HttpURLConnection.HTTP_OK) {
            return true;
        } else{
            return false;
        }
    }

    /**
     * Posts user, device and app containers with a fixed request for the last 15 calls. A 200
     * reply is parsed and returned, a parse failure or any other code gives null, and 401 or 404
     * retry through the counter it shares with login.
     */
    public JSONObject getMissedCall(UserContainer userObject, String appDeviceToken, String lastModifiedDate) {
        String url = BASE_URL + DOMAIN_NAME + "/v2/communication/getmissedcalls";

        JSONObject jsonObject = new JSONObject();
        HashMap<String, String> extraHeaderMap = new HashMap<>();

        try {
            jsonObject.put("userContainer", getUserContainer(userObject));
            jsonObject.put("deviceContainer", getDeviceContainer());
            jsonObject.put("appContainer", getAppContainer());
            jsonObject.put("deviceToken", appDeviceToken);
            jsonObject.put("noOfLastCalls", 15);

            // Inserts a colon before the last two characters so that an offset such as "+0100" at
            // the end becomes "+01:00" in the Last-Modified header. The value must have at least
            // two characters.
            if (lastModifiedDate != null && !TextUtils.isEmpty(lastModifiedDate.trim())) {
                String formattedDate = lastModifiedDate.substring(0, lastModifiedDate.length() - 2) + ":" + lastModifiedDate.substring(lastModifiedDate.length() - 2);
                extraHeaderMap.put("Last-Modified", formattedDate);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetworkUtility.Response response = NetworkUtility.getResponse(url, BASIC_AUTHENTICATION, jsonObject.toString(), extraHeaderMap, false);
        if(response == null) {
            return null;
        }
        final int responseCode = response.responseCode;

        if(responseCode == HttpURLConnection.HTTP_OK) {
            mAuthorizedCount = 0;
            String responseJson = response.responseValue;
            if (responseJson != null) {
                try {
                    return new JSONObject(responseJson);
                } catch (JSONException e) {
                    return null;
                }
            }
        } else {
            // Starting from 0, two unauthorized replies retry recursively with the same arguments.
            // The third sends the broadcast, resets the counter and returns null.
            if(responseCode == HttpURLConnection.HTTP_NOT_FOUND || responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                if(mAuthorizedCount >= 0){
                    mAuthorizedCount ++;
                }
                if(mAuthorizedCount == 3) {
                    BroadcastUtil.sendBroadcast(BroadcastConstants.BroadcastType.UserUnAuthorized, "User UnAuthorized");
                    mAuthorizedCount = 0;
                }else{
                    return getMissedCall(userObject,  appDeviceToken, lastModifiedDate);
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Posts flat registration fields to v4/start. The mode is PRODUCTION or SANDBOX from
     * ZKConfigHelper. deviceToken is always an empty string, and userToken is added only when
     * non-empty.
     */
    public JSONObject registerUserV4(String phoneNumber, String countryIso, String userToken) {
        String registerUrl = BASE_URL + DOMAIN_NAME + "/v4/start";

        String appPackageName= getAppPackageName();
        String appVersion = getAppVersion();
        String platform = getDeviceManufacturer();
        String model = getDeviceModel();
        String modelVersion = getDeviceModelVersion();
        String deviceId = getDeviceID();
        String OS = WebApiClientV2.DEVICE_OS;
        String osVersion = getOSVersion();
        String mode = getModeString();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phoneNumber", phoneNumber);
            jsonObject.put("countryISO", countryIso);
            jsonObject.put("appBundleId", appPackageName);
            jsonObject.put("appVersion", appVersion);
            jsonObject.put("platform", platform);
            jsonObject.put("model", model);
            jsonObject.put("modelVersion", modelVersion);
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("OS", OS);
            jsonObject.put("osVersion", osVersion);
            jsonObject.put("mode", mode);
            jsonObject.put("use_sms_retriever", true);
            String deviceToken = "";
            jsonObject.put("deviceToken", deviceToken);
            if(!TextUtils.isEmpty(userToken)) {
                jsonObject.put("userToken", userToken);
            }
        }  catch (JSONException e) {
        }

        return ConnectionUtil.getJsonFromServer(registerUrl, jsonObject);
    }

    /**
     * Posts the address book object as the body to the v2 syncaddressbook endpoint with basic auth
     * and returns the parsed reply.
     */
    public JSONObject syncAddressBook(JSONObject addressbookObject, UserContainer userObject) {
        String url = getABSModuleURL() + "/syncaddressbook";

        HashMap<String, String> extraHeaderMap = new HashMap<>();
        extraHeaderMap.put("Content-Encoding", "gzip");

        int size = 0;
        if (addressbookObject != null) {
            String syncObject = addressbookObject.toString();
            size = syncObject.length();
        }
        extraHeaderMap.put("Content-Length", size + "");

        return ConnectionUtil.getJsonFromServer(url, BASIC_AUTHENTICATION, addressbookObject,null,false);
    }

    /**
     * Posts to v1 "user" to start sign-up by SMS. The user's name is set to the customer ID, and
     * the body carries the device ID and the full default locale, for example "en_US".
     */
    public static NetworkUtility.Response createAccount(String phoneNumber, final String countryIso, String customerId){
        String url = getV1BaseURL() + "user";
        try {
            JSONObject userJSONObject = new JSONObject();
            userJSONObject.put("name", customerId);
            userJSONObject.put("phone_number",phoneNumber);

            final JSONObject joValidation = new JSONObject();
            joValidation.put("user", userJSONObject);
            joValidation.put("validation_type", "sms");
            joValidation.put("device_id",getDeviceID());
            joValidation.put("language", Locale.getDefault().toString());
            joValidation.put("country_code", countryIso);
            joValidation.put("use_sms_retriever", true);

            return ConnectionUtil.getResponse(url, joValidation, false, false, BASIC_AUTHENTICATION);
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Same endpoint as createAccount, but requests validation by voice call and sends only the
     * user, the validation type and the language of the call.
     */
    public static NetworkUtility.Response makeCallForValidation(String phoneNumber, String countryIso,
                                                                            String customerId, String language){
        String url = getV1BaseURL() + "user";
        try {
            JSONObject userJSONObject = new JSONObject();
            userJSONObject.put("name", customerId);
            userJSONObject.put("phone_number",phoneNumber);

            final JSONObject joValidation = new JSONObject();
            joValidation.put("user", userJSONObject);
            joValidation.put("validation_type", "voice");
            // The call language is sent exactly as the caller gives it, unlike createAccount,
            // which uses the device locale.
            joValidation.put("language", language);

            return ConnectionUtil.getResponse(url, joValidation, false, false, BASIC_AUTHENTICATION);
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Posts the code to validate/<token>. The token in the path and the basic auth identify the
     * request; no user auth wrapper is sent, and type is sent as validation_type exactly as given.
     */
    public static NetworkUtility.Response validatingCode(String token, String code, String type) {
        String url = getV1BaseURL() + "validate/" + token;
        try {
            JSONObject joValidation = new JSONObject();
            joValidation.put("validation_code", code);
            joValidation.put("validation_type", type);

            return ConnectionUtil.getResponse(url, joValidation, false, false, BASIC_AUTHENTICATION);

        } catch (JSONException e) {
        }
        return null;
    }
}
