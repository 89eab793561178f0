/*
 * Implements the module manager interface for balance, bundle, virtual-number, in-app purchase,
 * credit-transfer and call-setup work, with WebApiClientV2 doing the network calls. Each network
 * method starts a new Thread that makes one blocking request, then turns the HTTP status and the
 * JSON "result" field into a callback call on that worker thread. Static helpers parse the
 * response JSON into BalanceInfo, CreditBundle, VNCountry and VNDuration objects. Type 3 balance
 * bundles are split into three separate list entries. State is shared through static fields (the
 * GSM call settings and the call-through number) and through the balance JSON that SettingsManager
 * caches. Call-log queries go to CallLogDAO and price lookups go to VykePaymentUtils.
 */
package com.zalteria.sdk.android.internal.innerapi.vyke;

import android.database.Cursor;
import android.text.TextUtils;

import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.ErrorCodes;
import com.zalteria.sdk.android.PurchaseDetails;
import com.zalteria.sdk.android.internal.common.NetworkUtility;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;
import com.zalteria.sdk.android.internal.common.webapi.WebApiClientV2;
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager;
import com.zalteria.sdk.android.internal.main.ZKAccountManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKProfileManagerImpl;
import com.zalteria.sdk.android.internal.main.dao.CallLogDAO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All mutable state lives in static fields, so every instance, including the one returned by
 * getInstance, sees the same GSM settings and call-through number.
 */
public class IAVykeModuleManagerImpl implements IAVykeModuleManager {

    private static final String TAG = "IAVykeModuleManagerImpl";
    private static final boolean DBG = false;

    /**
     * Returns at once with the balance parsed from the cached JSON, and a worker thread fetches a
     * fresh balance and reports it through the callback. The cache is read just after the thread
     * starts, so the return value is normally whatever an earlier fetch stored; it is null if
     * nothing has been cached yet. A null callback returns null without any fetch and without
     * reading the cache.
     */
    public static BalanceInfo getBalanceInBackground(final GetCreditCallback callback) {
        if (null == callback) {
            return null;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                // Blocking request, made on the worker thread. A null response means no response
                // object was produced, and that is reported as UNKNOWN_ERROR rather than as an
                // HTTP status.
                NetworkUtility.Response response = WebApiClientV2.getBalance();
                if (null != response) {
                    int responseCode = response.responseCode;
                    if (200 == responseCode) {
                        String responseString = response.responseValue;
                        // A 200 with an empty body cannot be parsed, so it counts as a failure
                        // with null balance info.
                        if (TextUtils.isEmpty(responseString)) {
                            callback.onResult(ErrorCodes.UNKNOWN_ERROR, null);
                        } else {
                            BalanceInfo balanceInfo = parseBalanceJson(responseString);
                            if (null == balanceInfo) {
                                callback.onResult(ErrorCodes.UNKNOWN_ERROR,
                                        null);
                            } else {
                                // The cache is written only after parsing succeeds, so a body that
                                // fails to parse never replaces the last good cached balance that
                                // getCachedBalance and this method's return value rely on.
                                SettingsManager.getInstance().setBalanceJson(responseString);
                                callback.onResult(responseCode, balanceInfo);
                            }
                        }
                    } else if (400 == responseCode) {
                        // This branch and the next two all pass the raw HTTP status with null
                        // info, so a caller sees, for example, a 404 as code 404 and not as a
                        // mapped error code.
                        callback.onResult(responseCode, null);
                    } else if (500 == responseCode) {
                        callback.onResult(responseCode, null);
                    } else {
                        callback.onResult(responseCode, null);
                    }
                } else {
                    callback.onResult(ErrorCodes.UNKNOWN_ERROR, null);
                }
            }
        }, "read credit").start();

        // Reads the cache from the calling thread while the worker may still be running, so a
        // fresh value may or may not be stored yet at this point.
        String balance = SettingsManager.getInstance().getBalanceJson();
        return parseBalanceJson(balance);
    }


    /**
     * Creates the instance on the first call and returns that same one afterwards. The instance
     * itself carries no fields of its own.
     */
    public static IAVykeModuleManagerImpl getInstance() {
        if (null == mInstance) {
            mInstance = new IAVykeModuleManagerImpl();
        }
        return mInstance;
    }

    /**
     * Turns a balance JSON string into BalanceInfo. It returns null for empty input. The
     * JSONObject constructor is the only step here that can throw JSONException, so a malformed
     * string also yields null. Missing string fields become empty strings through optString.
     */
    private static BalanceInfo parseBalanceJson(String balanceJson) {
        if (TextUtils.isEmpty(balanceJson)) {
            return null;
        }

        BalanceInfo balanceInfo = null;
        try {
            JSONObject jsonObject = new JSONObject(balanceJson);

            String tariff = jsonObject.optString("tariff");
            String currency = jsonObject.optString("currency");
            // optDouble gives NaN when "balance" is missing or not numeric, and NaN stays NaN
            // through the float cast below.
            double total = jsonObject.optDouble("balance");
            String formatted = jsonObject.optString("formatted");
            boolean usim = jsonObject.optBoolean("isUsim");

            // Narrowing to float drops precision, so a balance of 12.345678901 is stored as about
            // 12.345679.
            float balance = (float)total;
            balanceInfo = new BalanceInfo(tariff, currency, balance, formatted);
            balanceInfo.setUsim(usim);

            // setBundleList is called only when the array exists and has entries, so for a missing
            // or empty "bundles" the list stays at BalanceInfo's own default.
            JSONArray bundleArray = jsonObject.optJSONArray("bundles");
            if (bundleArray != null && 0 < bundleArray.length()) {

                ArrayList<CreditBundle> bundleList = new ArrayList<CreditBundle>();
                for (int i = 0; i < bundleArray.length(); i++) {

                    JSONObject bundleObj = bundleArray.optJSONObject(i);

                    // Elements that are not JSON objects come back null from optJSONObject and are
                    // skipped without an entry.
                    if (null != bundleObj) {

                        CreditBundle creditBundle = getBundle(bundleObj);

                        if (null != creditBundle) {
                            // Type 3 bundles are listed as separate SMS, data and remaining entries
                            if (3 == creditBundle.getType()) {
                                // Worked example: a type 3 bundle with 100 minutes, 50 SMS and
                                // data "1GB" gives an SMS-only entry (0 minutes, 50 SMS), then a
                                // data-only entry (0 minutes, 0 SMS, data "1GB"), then the
                                // original with 0 SMS and empty data, which keeps its 100 minutes,
                                // name and expiry. Unlike the balance parsing in getBundle, the
                                // split entries here do not copy expiry or name.
                                CreditBundle smsBundle = new CreditBundle(0,
                                        creditBundle.getSms(),
                                        creditBundle.getType());
                                smsBundle.setOriginalSMS(creditBundle.getOriginalSMS());
                                smsBundle.setAreas(creditBundle.getAreas());

                                bundleList.add(smsBundle);

                                CreditBundle dataBundle = new CreditBundle(0, 0,
                                        creditBundle.getType());
                                dataBundle.setOriginalData(creditBundle.getOriginalData());
                                dataBundle.setData(creditBundle.getData());
                                dataBundle.setAreas(creditBundle.getAreas());

                                bundleList.add(dataBundle);

                                // Zeroing must come after both copies above read getSms and
                                // getData; if it came first, the split entries would carry 0 SMS
                                // and empty data.
                                creditBundle.setSms(0);
                                creditBundle.setData("");

                                bundleList.add(creditBundle);
                            } else {
                                bundleList.add(creditBundle);
                            }
                        }
                    }
                }

                balanceInfo.setBundleList(bundleList);
            }

        } catch (JSONException e) {
            // Reached only when the constructor rejects the string, and balanceInfo is still null
            // at that point, so the method returns null.
            e.printStackTrace();
        }

        return balanceInfo;
    }

    /**
     * Parses a three-level country, state and city tree, plus durations for each country. It
     * returns null for empty input, for unparseable JSON, or when "countries" is missing or empty.
     * Otherwise it returns a list that may be shorter than the array, because non-object elements
     * are skipped.
     */
    public static ArrayList<VNCountry> parseVirtualNumberCountries(String virtualNumberJson) {
        if (TextUtils.isEmpty(virtualNumberJson)) {
            return null;
        }

        ArrayList<VNCountry> virtualNumberList = null;

        try {
            JSONObject jsonObject = new JSONObject(virtualNumberJson);
            JSONArray countriesJson = jsonObject.optJSONArray("countries");
            if (countriesJson == null || countriesJson.length() <= 0) {
                return virtualNumberList;
            }
            virtualNumberList = new ArrayList<VNCountry>();
            for (int i = 0; i < countriesJson.length(); i++) {
                JSONObject countryJson = countriesJson.optJSONObject(i);
                if (countryJson != null) {
                    String code = countryJson.optString("code");
                    boolean freeVN = countryJson.optBoolean("freeVN");
                    JSONArray statesJson = countryJson.optJSONArray("states");
                    JSONArray durationsJson = countryJson.optJSONArray("durations");
                    String msg = countryJson.optString("msg");
                    // The country is built here with the country code, so reusing the code
                    // variable for state and city codes below does not change it, because Java
                    // strings are immutable and the value was already passed in.
                    VNCountry vnCountry = new VNCountry(code, freeVN, msg);
                    // setStates is called only for a non-empty array, so a country without states
                    // keeps VNCountry's own default.
                    if (statesJson != null && statesJson.length() > 0) {
                        ArrayList<VNStateCity> vnItems = new ArrayList<VNStateCity>();
                        for (int j = 0; j < statesJson.length(); j++) {
                            JSONObject stateJson = statesJson.optJSONObject(j);
                            if (stateJson != null) {
                                code = stateJson.optString("code");
                                String name = stateJson.optString("name");
                                VNStateCity stateCity = new VNStateCity(code, name,
                                        VNStateCity.Category.State);
                                JSONArray citiesJson = stateJson.optJSONArray("cities");
                                // Cities hang under their state through setSubItem, and only when
                                // the array has entries.
                                if (citiesJson != null && citiesJson.length() > 0) {
                                    ArrayList<VNStateCity> vnCityItems = new ArrayList<VNStateCity>();
                                    for (int k = 0; k < citiesJson.length(); k++) {
                                        JSONObject cityJson = citiesJson.optJSONObject(k);
                                        if (cityJson != null) {
                                            code = cityJson.optString("code");
                                            name = cityJson.optString("name");
                                            // optInt yields 0 when "id" is missing or not numeric,
                                            // so such cities get id 0.
                                            int cityId = cityJson.optInt("id");
                                            VNStateCity vnCityItem = new VNStateCity(code, name,
                                                    VNStateCity.Category.City);
                                            vnCityItem.setId(cityId);
                                            vnCityItems.add(vnCityItem);
                                        }
                                    }
                                    stateCity.setSubItem(vnCityItems);
                                }
                                vnItems.add(stateCity);
                            }
                        }
                        vnCountry.setStates(vnItems);
                    }

                    // Durations are parsed the same way as in parseVirtualNumberRenewDurations,
                    // but they are attached to this country.
                    if (durationsJson != null && durationsJson.length() > 0) {
                        ArrayList<VNDuration> vnDurations = new ArrayList<VNDuration>();
                        for (int m = 0; m < durationsJson.length(); m++) {
                            JSONObject durationJson = durationsJson.optJSONObject(m);
                            if (durationJson != null) {
                                int id = durationJson.optInt("id");
                                int duration = durationJson.optInt("duration");
                                String unit = durationJson.optString("unit");
                                String price = durationJson.optString("price");
                                String iapid = durationJson.optString("iapid");

                                VNDuration durationObject = new VNDuration(id, duration, unit,
                                        price, iapid);
                                vnDurations.add(durationObject);

                            }
                        }
                        vnCountry.setDurations(vnDurations);
                    }
                    virtualNumberList.add(vnCountry);
                }
            }
        } catch (JSONException e) {
        }

        // The list is null only when the method returned early or the constructor threw. Once the
        // list exists, no later step can throw, so the list is returned.
        return virtualNumberList;
    }

    /**
     * Unlike parseVirtualNumberCountries, this never returns null. Empty input, unparseable JSON,
     * or a missing or empty "durations" array all give an empty list.
     */
    public static ArrayList<VNDuration> parseVirtualNumberRenewDurations(String renewJson) {
        ArrayList<VNDuration> durationList = new ArrayList<VNDuration>();

        if (TextUtils.isEmpty(renewJson)) {
            return durationList;
        }

        try {
            JSONObject jsonObject = new JSONObject(renewJson);
            JSONArray durationsJson = jsonObject.optJSONArray("durations");
            if (durationsJson != null && durationsJson.length() > 0) {
                for (int m = 0; m < durationsJson.length(); m++) {
                    JSONObject durationJson = durationsJson.optJSONObject(m);
                    if (durationJson != null) {
                        // Missing numeric fields default to 0 and missing strings to empty, so a
                        // bare {} element still adds a VNDuration(0, 0, "", "", "").
                        int id = durationJson.optInt("id");
                        int duration = durationJson.optInt("duration");
                        String unit = durationJson.optString("unit");
                        String price = durationJson.optString("price");
                        String iapid = durationJson.optString("iapid");

                        VNDuration durationObject = new VNDuration(id, duration, unit,
                                price, iapid);
                        durationList.add(durationObject);

                    }
                }
            }
        } catch (JSONException e) {
        }

        return durationList;
    }

    private static IAVykeModuleManagerImpl mInstance = null;
    /**
     * Starts at 3000. setGSMCallDelayTimeWhileNoConnection replaces it with no range check, and
     * getDelayTimeToMakeGSMCall reads it back.
     */
    private static int mGSMCallDelayTime = 3 * 1000;
    private static boolean mCanMakeGSMCall = false;
    /**
     * Null until updateCallThroughNumber gets a 2xx response. After that it holds the parsed
     * number, which can be an empty string.
     */
    private static String mCallThroughNumber;

    @Override
    public Cursor queryCallLogs(long profileId) {
        // Passes -1 as the count where the other overload passes the caller's value. The meaning
        // of that count is left to CallLogDAO.
        return CallLogDAO.getInstance().getCallLogsCursor(profileId, -1);
    }

    @Override
    public Cursor queryCallLogs(long profileId, int nNumberOfCallLogs) {
        return CallLogDAO.getInstance().getCallLogsCursor(profileId, nNumberOfCallLogs);
    }

    /**
     * Fetches the bundles for sale and the current balance bundles for one type and area code. On
     * result 0 the callback gets the HTTP code (200) and two lists, either of which is null when
     * its array is missing or empty. Results 980 and 986 are passed through as codes, and any
     * other result becomes UNKNOWN_ERROR.
     */
    @Override
    public void getBundle(final int bundleType, final String areaCode,
            final GetBundleCallback callback) {
        if (null == callback)
            return;

        new Thread(new Runnable() {

            @Override
            public void run() {
                NetworkUtility.Response response = WebApiClientV2.getBundlesForAreas(bundleType,
                        areaCode);
                if (null != response) {
                    int responseCode = response.responseCode;
                    if (200 == responseCode) {
                        String responseString = response.responseValue;
                        try {
                            // An empty body makes the constructor throw JSONException, which the
                            // catch below reports as UNKNOWN_ERROR.
                            JSONObject responseObj = new JSONObject(responseString);
                            // optInt returns 0 when "result" is absent, so a 200 body without a
                            // result field is treated as success.
                            int result = responseObj.optInt("result");
                            if (result == 0) {
                                JSONArray bundleArray = responseObj.optJSONArray("bundles");
                                JSONArray balanceArray = responseObj.optJSONArray("balance");
                                ArrayList<CreditBundle> bundleList = null;
                                ArrayList<CreditBundle> balanceBundleList = null;
                                // Entries for sale are read directly and carry id, price, unit and
                                // validity. Balance entries instead go through getBundle, which
                                // reads name, expiry and the original amounts.
                                if (bundleArray != null && 0 < bundleArray.length()) {
                                    bundleList = new ArrayList<CreditBundle>();
                                    for (int i = 0; i < bundleArray.length(); i++) {
                                        JSONObject bundleObj = bundleArray.optJSONObject(i);
                                        if (null != bundleObj) {
                                            String id = bundleObj.optString("id");
                                            String price = bundleObj.optString("price");
                                            String unit = bundleObj.optString("unit");

                                            int minutes = bundleObj.optInt("minutes");
                                            int sms = bundleObj.optInt("sms");
                                            String data = bundleObj.optString("data");
                                            int type = bundleObj.optInt("type");
                                            int validity = bundleObj.optInt("validity");

                                            CreditBundle creditBundle = new CreditBundle(minutes,
                                                    sms, type);
                                            creditBundle.setData(data);
                                            creditBundle.setId(id);
                                            creditBundle.setPrice(price);
                                            creditBundle.setUnit(unit);
                                            creditBundle.setValidity(validity);
                                            bundleList.add(creditBundle);
                                        }
                                    }
                                }

                                if (balanceArray != null && 0 < balanceArray.length()) {
                                    balanceBundleList = new ArrayList<CreditBundle>();
                                    for (int i = 0; i < balanceArray.length(); i++) {
                                        JSONObject bundleObj = balanceArray.optJSONObject(i);
                                        if (null != bundleObj) {
                                            CreditBundle creditBundle = getBundle(bundleObj);

                                            if (null != creditBundle) {
                                                // Same three-way split as in parseBalanceJson. Here,
                                                // though, expiry and name are also copied onto the
                                                // SMS and data entries. For example, 30 SMS plus
                                                // "2GB" becomes an SMS entry, a data entry and the
                                                // original with 0 SMS and empty data.
                                                if (3 == creditBundle.getType()) {
                                                    CreditBundle smsBundle = new CreditBundle(0,
                                                            creditBundle.getSms(),
                                                            creditBundle.getType());
                                                    smsBundle.setOriginalSMS(creditBundle
                                                            .getOriginalSMS());
                                                    smsBundle.setAreas(creditBundle.getAreas());
                                                    smsBundle.setExpiry(creditBundle.getExpiry());
                                                    smsBundle.setName(creditBundle.getName());

                                                    balanceBundleList.add(smsBundle);

                                                    CreditBundle dataBundle = new CreditBundle(0,
                                                            0,
                                                            creditBundle.getType());
                                                    dataBundle.setOriginalData(creditBundle
                                                            .getOriginalData());
                                                    dataBundle.setData(creditBundle.getData());
                                                    dataBundle.setAreas(creditBundle.getAreas());
                                                    dataBundle.setExpiry(creditBundle.getExpiry());
                                                    dataBundle.setName(creditBundle.getName());

                                                    balanceBundleList.add(dataBundle);

                                                    // Has to run after both split entries have copied
                                                    // SMS and data from the original; otherwise they
                                                    // would be built from the zeroed values.
                                                    creditBundle.setSms(0);
                                                    creditBundle.setData("");

                                                    balanceBundleList.add(creditBundle);
                                                } else {
                                                    balanceBundleList.add(creditBundle);
                                                }
                                            }
                                        }
                                    }
                                }

                                // responseCode is 200 on this path, so callers get the HTTP status
                                // as the success code, not the server's result value.
                                callback.onResult(responseCode, bundleList, balanceBundleList);
                            } else if (result == 980) {
                                callback.onResult(
                                        980,
                                        null, null);
                            } else if (result == 986) {
                                callback.onResult(
                                        986, null,
                                        null);
                            } else {
                                callback.onResult(ErrorCodes.UNKNOWN_ERROR,
                                        null, null);
                            }
                        } catch (JSONException e) {
                            callback.onResult(ErrorCodes.UNKNOWN_ERROR,
                                    null, null);
                        }
                    } else if (400 == responseCode) {
                        callback.onResult(responseCode, null, null);
                    } else if (500 == responseCode) {
                        callback.onResult(responseCode, null, null);
                    } else {
                        callback.onResult(responseCode, null, null);
                    }
                } else {
                    callback.onResult(ErrorCodes.UNKNOWN_ERROR, null, null);
                }
            }
        }, "bundle").start();
    }

    /**
     * Fetches the list of bundle type ids. The callback gets 200 and an int array only when result
     * is 0 and "types" is non-empty. An empty array with result 0 is reported as UNKNOWN_ERROR,
     * not as an empty array.
     */
    @Override
    public void getBundleType(final GetBundleTypeCallback callback) {
        if (null == callback)
            return;

        new Thread(new Runnable() {

            @Override
            public void run() {
                NetworkUtility.Response response = WebApiClientV2.getBundleTypes();
                if (null != response) {
                    int responseCode = response.responseCode;
                    if (200 == responseCode) {
                        String responseString = response.responseValue;
                        try {
                            JSONObject responseObj = new JSONObject(responseString);
                            int result = responseObj.optInt("result");
                            JSONArray typeArray = responseObj.optJSONArray("types");
                            if (result == 0 && typeArray != null
                                    && 0 < typeArray.length()) {
                                int[] types = new int[typeArray.length()];
                                for (int i = 0; i < typeArray.length(); i++) {
                                    // optInt turns numeric strings into ints and anything else
                                    // into 0, so ["2", 5, "x"] gives {2, 5, 0}. The array length
                                    // always equals the JSON array length.
                                    types[i] = typeArray.optInt(i);
                                }
                                callback.onResult(responseCode, types);
                            } else {
                                callback.onResult(ErrorCodes.UNKNOWN_ERROR,
                                        null);
                            }
                        } catch (JSONException e) {
                            callback.onResult(ErrorCodes.UNKNOWN_ERROR, null);
                        }
                    } else if (400 == responseCode) {
                        callback.onResult(responseCode, null);
                    } else if (500 == responseCode) {
                        callback.onResult(responseCode, null);
                    } else {
                        callback.onResult(responseCode, null);
                    }
                } else {
                    callback.onResult(ErrorCodes.UNKNOWN_ERROR, null);
                }
            }
        }, "bundle_type").start();
    }

    /**
     * Fetches the area names for a bundle type. Only this method maps HTTP status 0 to
     * NETWORK_CONNECTION_PROBLEM; other non-200 statuses are passed through as they are.
     */
    @Override
    public void getBundleArea(final int bundleType, final GetBundleAreaCallback callback) {
        if (null == callback)
            return;

        new Thread(new Runnable() {

            @Override
            public void run() {
                NetworkUtility.Response response = WebApiClientV2.getBundleAreas(bundleType);
                if (null != response) {
                    int responseCode = response.responseCode;
                    if (200 == responseCode) {
                        String responseString = response.responseValue;
                        try {
                            JSONObject responseObj = new JSONObject(responseString);
                            int result = responseObj.optInt("result");
                            JSONArray areaArray = responseObj.optJSONArray("areas");
                            // If result is 0 but "areas" is missing or empty, this test fails and
                            // the chain ends in UNKNOWN_ERROR. Only result 980 gets its own code.
                            if (result == 0 && areaArray != null
                                    && 0 < areaArray.length()) {
                                List<String> areas = new ArrayList<String>();
                                for (int i = 0; i < areaArray.length(); i++) {
                                    JSONObject areaObj = areaArray.optJSONObject(i);
                                    if (areaObj != null) {
                                        // optString returns an empty string, not null, for a
                                        // missing key. The null test below therefore keeps such
                                        // entries, and an object without "area" adds "".
                                        String area = areaObj.optString("area");
                                        if (area != null) {
                                            areas.add(area);
                                        }
                                    }
                                }
                                callback.onResult(responseCode, areas);
                            } else if (result == 980) {
                                callback.onResult(
                                        980,
                                        null);
                            } else {
                                callback.onResult(ErrorCodes.UNKNOWN_ERROR,
                                        null);
                            }
                        } catch (JSONException e) {
                            callback.onResult(ErrorCodes.UNKNOWN_ERROR, null);
                        }
                    } else if (400 == responseCode) {
                        callback.onResult(responseCode, null);
                    } else if (500 == responseCode) {
                        callback.onResult(responseCode, null);
                    } else if (0 == responseCode) {
                        callback.onResult(ErrorCodes.NETWORK_CONNECTION_PROBLEM, null);
                    } else {
                        callback.onResult(responseCode, null);
                    }
                } else {
                    callback.onResult(ErrorCodes.UNKNOWN_ERROR, null);
                }
            }
        }, "bundle_type").start();
    }

    @Override
    public void verifyGooglePurchase(String productIdentifier,
                            String purchaseToken,
                            String packageName,
                            Callbacks.IntCallback callback) {
        // Convenience overload: it passes null for profile name, country, city, duration id and
        // virtual-number id, and otherwise behaves the same.
        verifyGooglePurchase(productIdentifier, purchaseToken,
               packageName, null, null, null, null, null,callback);
    }



    /**
     * Asks the server to verify a Google Play purchase. Any 200 body that parses goes to onSuccess
     * with the server's result value, including non-zero results, and a missing result becomes -1.
     * Every non-200 status collapses to UNKNOWN_ERROR, so the HTTP code is not reported.
     */
    @Override
    public void verifyGooglePurchase(final String googleProductIdentifer,
            final String purchaseToken, final String packageName,
            final String profileName, final String country, final String city,
            final String durationId, final String vnId,
            final Callbacks.IntCallback callback) {

        if (null == callback) {
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                NetworkUtility.Response response = WebApiClientV2.verifyGoogleProduct(googleProductIdentifer,
                        purchaseToken, packageName, profileName, country, city, durationId, vnId);

                if (null != response) {
                    int responseCode = response.responseCode;
                    if (200 == responseCode) {
                        String responseString = response.responseValue;
                        if (TextUtils.isEmpty(responseString)) {
                            // Here onError gets the HTTP code 200 and not a mapped error code,
                            // which tells callers that the body was empty.
                            callback.onError(responseCode, null);
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(responseString);
                                int result = jsonObject.optInt("result", -1);
                                callback.onSuccess(result);
                                if (result == 0) {
                                    // Runs on the worker thread after onSuccess has returned, so
                                    // the callback fires before the profile sync starts, and a
                                    // slow sync does not delay it.
                                    ZKProfileManagerImpl.getInstance().syncAllProfiles();
                                }
                            } catch (JSONException e) {
                                callback.onError(ErrorCodes.UNKNOWN_ERROR,
                                        null);
                            }
                        }
                    } else {
                        callback.onError(ErrorCodes.UNKNOWN_ERROR, null);
                    }
                } else {
                    callback.onError(ErrorCodes.UNKNOWN_ERROR, null);
                }
            }
        }).start();
    }

    @Override
    public void getCallPricesForAllCountriesFromNetwork(String currency,
            GetCallPricesCallback callback) {
        // Delegates to VykePaymentUtils, which handles threading and reports the result through
        // the given callback.
        VykePaymentUtils.getCallPricesForAllCountries(currency, callback);
    }

    @Override
    public VykeRates getCallPricesForAllCountriesLocally(String currency) {
        // Reads prices without a network call, through VykePaymentUtils.
        return VykePaymentUtils.getCallPricesForAllCountriesLocally(currency);

    }

    @Override
    public void queryCallPriceForPhoneNumber(final String phoneNumberWithCode, String currency,
            QueryCallPriceForPhoneNumberCallback callback) {
        VykePaymentUtils.queryCallPriceForPhoneNumber(phoneNumberWithCode, currency, callback);
    }

    @Override
    public void setMakeGSMCallWhileNoConnection(boolean canMake) {
        // Only stores the flag in a static field; canMakeGSMCallWhileNoConnection reads it, and
        // nothing else happens here.
        mCanMakeGSMCall = canMake;
    }

    /**
     * Returns the shared delay, which is 3000 until setGSMCallDelayTimeWhileNoConnection changes
     * it.
     */
    public int getDelayTimeToMakeGSMCall() {
        return mGSMCallDelayTime;
    }

    @Override
    public void setGSMCallDelayTimeWhileNoConnection(int delayTime) {
        mGSMCallDelayTime = delayTime;
    }

    public boolean canMakeGSMCallWhileNoConnection() {
        return mCanMakeGSMCall;
    }

    /**
     * Validation runs on the caller's thread, so for an empty argument or an unusable number
     * onError fires before this method returns. Only the network step runs on a worker thread.
     */
    @Override
    public void transferCredit(String destPhoneNumber, final String currency,
            final String transferAmount, final Callbacks.VoidCallback callback) {
        if (null == callback) {
            return;
        }

        if (TextUtils.isEmpty(destPhoneNumber) || TextUtils.isEmpty(currency)
                || TextUtils.isEmpty(transferAmount)) {
            callback.onError(ErrorCodes.INVALID_PARAMETER,
                    ErrorCodes.getErrorMessage(ErrorCodes.INVALID_PARAMETER));
            return;
        }

        // The number in bare format is what gets sent. If conversion yields an empty string, the
        // request is refused with NUMBER_NOT_CORRECT even though the raw input was not empty.
        final String phoneNumber = ZKPhoneNumberUtil.toBareFormat(destPhoneNumber);
        if (TextUtils.isEmpty(phoneNumber)) {
            callback.onError(ErrorCodes.NUMBER_NOT_CORRECT,
                    ErrorCodes.getErrorMessage(ErrorCodes.NUMBER_NOT_CORRECT));
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                NetworkUtility.Response response = WebApiClientV2.transferCredit(
                        phoneNumber,
                        currency, transferAmount);
                if (null != response) {
                    int responseCode = response.responseCode;
                    if (200 == responseCode) {
                        String responseString = response.responseValue;
                        if (TextUtils.isEmpty(responseString)) {
                            callback.onError(ErrorCodes.INTERNAL_ERROR, null);
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(responseString);
                                // optInt gives 0 when "result" is missing, so such a body counts
                                // as success. Any non-zero result is reported as INTERNAL_ERROR
                                // without the server's value.
                                int reason = jsonObject.optInt("result");
                                if (0 == reason) {
                                    callback.onSuccess();
                                } else {
                                    callback.onError(ErrorCodes.INTERNAL_ERROR, null);
                                }
                            } catch (JSONException e) {
                                callback.onError(ErrorCodes.INTERNAL_ERROR, null);
                            }
                        }
                    } else if (400 == responseCode) {
                        // Non-200 statuses pass through with a null message, while an empty body,
                        // a null response or a parse failure use INTERNAL_ERROR.
                        callback.onError(responseCode, null);
                    } else if (500 == responseCode) {
                        callback.onError(responseCode, null);
                    } else {
                        callback.onError(responseCode, null);
                    }
                } else {
                    callback.onError(ErrorCodes.INTERNAL_ERROR, null);
                }
            }
        }, "Transfer").start();
    }

    @Override
    public void updateCallThroughNumber() {
        new Thread(new Runnable() {
            public void run() {
                NetworkUtility.Response response = WebApiClientV2.getCallThroughNumber();
                if (null != response) {
                    int code = response.responseCode;
                    // The number starts as an empty string, so a 2xx with an empty body, invalid
                    // JSON or no "number" key stores "" rather than keeping the old number. For
                    // example, a 204 with no body clears it to "".
                    String number = "";
                    // Accepts the whole 200–207 range inclusive, unlike the other methods here,
                    // which check for exactly 200.
                    if (200 <= code && 207 >= code) {
                        String jsonString = response.responseValue;
                        if (!TextUtils.isEmpty(jsonString)) {
                            try {
                                JSONObject jsonObject = new JSONObject(jsonString);
                                number = jsonObject.optString("number");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        mCallThroughNumber = number;
                    }
                }
            }
        }, "read credit").start();


    }

    /**
     * Fetches the purchasable products as PurchaseDetails. An empty or missing "products" array is
     * an error, not an empty list. When the response object is null, neither onSuccess nor onError
     * is called.
     */
    @Override
    public void getGoogleInAppProducts(final Callbacks.ListCallback<PurchaseDetails> callback) {
        if (null == callback) {
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                NetworkUtility.Response response = WebApiClientV2.googleProducts();

                if (null != response) {
                    int responseCode = response.responseCode;

                    if (200 == responseCode) {
                        String responseString = response.responseValue;
                        if (TextUtils.isEmpty(responseString)) {
                            callback.onError(
                                    responseCode,
                                    null);
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(responseString);

                                JSONArray purchaseArray = jsonObject.optJSONArray("products");

                                if (purchaseArray != null && 0 != purchaseArray.length()) {

                                    List<PurchaseDetails> purchases = new ArrayList<PurchaseDetails>();

                                    for (int i = 0; i < purchaseArray.length(); i++) {
                                        JSONObject productObj = purchaseArray.optJSONObject(i);

                                        PurchaseDetails detail = new PurchaseDetails();

                                        String id = productObj.optString("id");
                                        String currency = productObj.optString("currency");
                                        // Products without a numeric "value" get amount 0.0.
                                        // Missing id or currency become empty strings.
                                        double rate = productObj.optDouble("value", 0.00);

                                        detail.setPurchaseId(id);
                                        detail.setCurrency(currency);
                                        detail.setAmount(rate);

                                        purchases.add(detail);
                                    }

                                    callback.onSuccess(purchases);
                                } else {
                                    callback.onError(ErrorCodes.UNKNOWN_ERROR,
                                            null);
                                }
                            } catch (JSONException e) {
                                callback.onError(ErrorCodes.UNKNOWN_ERROR,
                                        null);
                            }
                        }
                    } else if (422 == responseCode) {
                        if (TextUtils.isEmpty(response.errorMessage)) {
                            callback.onError(
                                    ErrorCodes.UNKNOWN_ERROR,
                                    null);
                        } else {
                            try {
                                JSONObject json = new JSONObject(response.errorMessage);
                                int errorCode = json.optInt("result", -1);
                                if (errorCode == -1) {
                                    callback.onError(ErrorCodes.UNKNOWN_ERROR,
                                            null);
                                } else {
                                    callback.onError(errorCode, null);
                                }
                            } catch (JSONException e) {
                                callback.onError(ErrorCodes.UNKNOWN_ERROR,
                                        null);
                            }
                        }
                    } else {
                        callback.onError(ErrorCodes.UNKNOWN_ERROR, null);
                    }
                }
            }
        }, "update_profile").start();
    }

    @Override
    public void buyBundle(String productIdentifier, final Callbacks.VoidCallback callback) {
        if (null == callback) {
            return;
        }


        new Thread(new Runnable() {

            @Override
            public void run() {
                NetworkUtility.Response response = WebApiClientV2.buyBundles(productIdentifier);

                if (null != response) {
                    int responseCode = response.responseCode;

                    if (200 == responseCode || 422 == responseCode) {
                        String responseString = response.responseValue;
                        // A 422 may carry its body in errorMessage instead of responseValue, so
                        // that text is used when responseValue is empty. A 200 with an empty body
                        // gets no such fallback.
                        if (TextUtils.isEmpty(responseString) && 422 == responseCode) {
                            responseString = response.errorMessage;
                        }
                        if (TextUtils.isEmpty(responseString)) {
                            callback.onError(
                                    ErrorCodes.UNKNOWN_ERROR,
                                    null);
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(
                                        responseString);

                                // optInt defaults to 0, so a parsed body without "result" is
                                // reported as success, even on a 422.
                                int error = jsonObject.optInt("result");

                                if (error == 0) {
                                    callback.onSuccess();
                                } else if (error == 920) {
                                    callback.onError(
                                            920,
                                            "Insufficient credit");
                                } else if (error == 990) {
                                    callback.onError(
                                            990,
                                            "Invalid product id");
                                } else {
                                    callback.onError(ErrorCodes.UNKNOWN_ERROR,
                                            null);
                                }
                            } catch (JSONException e) {
                                callback.onError(ErrorCodes.UNKNOWN_ERROR,
                                        null);
                            }
                        }
                    } else {
                        callback.onError(responseCode, null);
                    }
                } else {
                    callback.onError(ErrorCodes.UNKNOWN_ERROR, null);
                }
            }
        }, "bundle").start();
    }

    /**
     * Maps one balance-bundle JSON object onto a CreditBundle, and returns null only for null
     * input. Missing numbers default to 0 and missing strings to empty. Both callers then split
     * type 3 results into separate entries.
     */
    private static CreditBundle getBundle(JSONObject bundleObj) {
        if (bundleObj == null) {
            return null;
        }

        String name = bundleObj.optString("name");
        String expiry = bundleObj.optString("expiry");
        int minutes = bundleObj.optInt("minutes");
        int sms = bundleObj.optInt("sms");
        String data = bundleObj.optString("data");
        int originalMinute = bundleObj.optInt("originalMinutes");
        int type = bundleObj.optInt("type");
        int originalSMS = bundleObj.optInt("originalSMS");
        String originalData = bundleObj.optString("originalData");

        CreditBundle creditBundle = new CreditBundle(minutes, sms, type);
        creditBundle.setExpiry(expiry);
        creditBundle.setName(name);
        creditBundle.setOriginalMinutes(originalMinute);
        creditBundle.setOriginalSMS(originalSMS);
        creditBundle.setData(data);
        creditBundle.setOriginalData(originalData);

        JSONArray areasArray = bundleObj.optJSONArray("areas");
        // Areas are set only for a non-empty array. Non-object elements are skipped, and objects
        // without "area" add an empty string.
        if (areasArray != null && 0 < areasArray.length()) {
            ArrayList<String> areasList = new ArrayList<String>();
            for (int j = 0; j < areasArray.length(); j++) {
                JSONObject areaObj = areasArray.optJSONObject(j);
                if (areaObj != null) {
                    String area = areaObj.optString("area");
                    areasList.add(area);
                }
            }
            creditBundle.setAreas(areasList);
        }

        return creditBundle;
    }

    @Override
    public void getVirtualNumberCountries(final GetVirtualNumberCallback callback) {
        if (null == callback) {
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                NetworkUtility.Response response = WebApiClientV2.getVirtualNumberCountries();
                if (null != response) {
                    int responseCode = response.responseCode;
                    if (200 == responseCode) {
                        String responseString = response.responseValue;
                        if (TextUtils.isEmpty(responseString)) {
                            callback.onResult(ErrorCodes.UNKNOWN_ERROR, null);
                        } else {
                            ArrayList<VNCountry> vnCountries = parseVirtualNumberCountries(responseString);
                            // The parser can return null, for example when "countries" is empty or
                            // the body is not valid JSON, and that null is still reported with
                            // code 200. Callers must check the list and not just the code.
                            callback.onResult(responseCode, vnCountries);
                        }
                    } else if (400 == responseCode) {
                        callback.onResult(responseCode, null);
                    } else if (500 == responseCode) {
                        callback.onResult(responseCode, null);
                    } else {
                        callback.onResult(responseCode, null);
                    }
                } else {
                    callback.onResult(ErrorCodes.UNKNOWN_ERROR, null);
                }
            }
        }, "getVirtualNumberCountries").start();
    }

    @Override
    public void getVirtualNumberRenewDurations(final String virtualNumber,
            final GetVirtualNumberRenewCallback callback) {
        if (null == callback) {
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                NetworkUtility.Response response = WebApiClientV2.getVirtualNumberRenew(virtualNumber);
                if (null != response) {
                    int responseCode = response.responseCode;
                    if (200 == responseCode) {
                        String responseString = response.responseValue;
                        if (TextUtils.isEmpty(responseString)) {
                            callback.onResult(ErrorCodes.UNKNOWN_ERROR, null);
                        } else {
                            ArrayList<VNDuration> vnDurations = parseVirtualNumberRenewDurations(responseString);
                            // The parser never returns null, so a 200 with no usable durations
                            // gives an empty list with code 200.
                            callback.onResult(responseCode, vnDurations);
                        }
                    } else if (400 == responseCode) {
                        callback.onResult(responseCode, null);
                    } else if (500 == responseCode) {
                        callback.onResult(responseCode, null);
                    } else {
                        callback.onResult(responseCode, null);
                    }
                } else {
                    callback.onResult(ErrorCodes.UNKNOWN_ERROR, null);
                }
            }
        }, "getVirtualNumberCountries").start();
    }

    @Override
    public void getBalance(final GetCreditCallback callback) {
        // Starts a background refresh and throws away the cached value that getBalanceInBackground
        // returns. getCachedBalance is the way to read the cache.
        getBalanceInBackground(callback);
    }

    @Override
    public BalanceInfo getCachedBalance() {
        // No network call. The result is null when no balance has been cached yet or the cached
        // string does not parse.
        String balance = SettingsManager.getInstance().getBalanceJson();
        return parseBalanceJson(balance);
    }

    @Override
    public void setUpCallbackCallWithDestination(final String destinationNumber, String originNumber, final Callbacks.VoidCallback callback) {
        if (null == callback) {
            return;
        }

        if (TextUtils.isEmpty(destinationNumber)) {
            callback.onError(ErrorCodes.NUMBER_NOT_CORRECT,
                ErrorCodes.getErrorMessage(ErrorCodes.NUMBER_NOT_CORRECT));
            return;
        }

        ZKPhoneNumberUtil.PhoneNumberDetailInfo info = new ZKPhoneNumberUtil.PhoneNumberDetailInfo();
        // toBareFormatWithResult fills info as it runs, and info.phoneNumber is read only after it
        // reports success.
        if (!ZKPhoneNumberUtil.toBareFormatWithResult(destinationNumber, info)) {
            callback.onError(ErrorCodes.NUMBER_NOT_CORRECT,
                ErrorCodes.getErrorMessage(ErrorCodes.NUMBER_NOT_CORRECT));
            return;
        }

        final String number = info.phoneNumber;
        if (TextUtils.isEmpty(number)) {
            callback.onError(ErrorCodes.UNKNOWN_ERROR,
                    "destination nember is empty");
            return;
        }


        new Thread(new Runnable() {

            @Override
            public void run() {
                // Read on the worker thread just before the request, so the registered number in
                // use at request time is sent, not the one from when the call was set up.
                final String myNumber = ZKAccountManagerImpl
                        .getInstance().getRegisteredPhoneNumber();

                NetworkUtility.Response response = WebApiClientV2
                        .getCallBack(originNumber, number, myNumber);

                if (null != response) {
                    int responseCode = response.responseCode;
                    if (200 == responseCode) {
                        String responseString = response.responseValue;
                        if (TextUtils.isEmpty(responseString)) {
                            callback.onError(
                                    ErrorCodes.UNKNOWN_ERROR,
                                    "Intended error.");
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(
                                        responseString);

                                int reason = jsonObject.optInt("result");

                                if (0 == reason) {
                                    callback.onSuccess();
                                } else {
                                    callback.onError(
                                            ErrorCodes.UNKNOWN_ERROR,
                                            "Intended error.");
                                }
                            } catch (JSONException e) {
                                callback.onError(ErrorCodes.UNKNOWN_ERROR,
                                        "Intended error.");
                            }
                        }
                    } else {
                        // Non-200 statuses forward the server's errorMessage along with the HTTP
                        // code, unlike most methods here, which pass null.
                        callback.onError(responseCode, response.errorMessage);
                    }
                } else {
                    callback.onError(ErrorCodes.UNKNOWN_ERROR, "Intended error.");
                }
            }
        }).start();
    }

    @Override
    public void setUpLocalAccessCallWithDestination(final String destinationNumber,
            final String originNumber,
            final Callbacks.VoidCallback callback) {
        if (null == callback) {
            return;
        }

        if (TextUtils.isEmpty(destinationNumber)) {
            callback.onError(ErrorCodes.NUMBER_NOT_CORRECT,
                ErrorCodes.getErrorMessage(ErrorCodes.NUMBER_NOT_CORRECT));
            return;
        }

        final ZKPhoneNumberUtil.PhoneNumberDetailInfo info = new ZKPhoneNumberUtil.PhoneNumberDetailInfo();
        // On success, info holds the number in bare format, and that number is sent instead of the
        // raw input.
        if (!ZKPhoneNumberUtil.toBareFormatWithResult(destinationNumber, info)) {
            callback.onError(ErrorCodes.NUMBER_NOT_CORRECT,
                ErrorCodes.getErrorMessage(ErrorCodes.NUMBER_NOT_CORRECT));
            return;
        }

        final String number = info.phoneNumber;
        if (TextUtils.isEmpty(destinationNumber)) {
            callback.onError(ErrorCodes.UNKNOWN_ERROR, "destination nember is empty");
            return;
        }


        new Thread(new Runnable() {

            @Override
            public void run() {

                NetworkUtility.Response response = WebApiClientV2.getCallThrough(
                        number,
                        originNumber);

                if (null != response) {
                    int responseCode = response.responseCode;
                    // On 200, only result 0 (or a missing result, since optInt defaults to 0)
                    // leads to onSuccess. Other results and parse failures fall through to the
                    // final error.
                    if (200 == responseCode) {
                        String responseString = response.responseValue;
                        if (TextUtils.isEmpty(responseString)) {
                            callback.onError(
                                    ErrorCodes.UNKNOWN_ERROR,
                                    "Intended error.");
                            return;
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(
                                        responseString);

                                int reason = jsonObject.optInt("result");

                                if (0 == reason) {
                                    callback.onSuccess();
                                    return;
                                }
                            } catch (JSONException e) {
                            }
                        }
                    } else if (400 == responseCode) {
                        // 400 and 500 get fixed messages, and any other status forwards the
                        // server's errorMessage.
                        callback.onError(responseCode, "Malformed URI/Parameters");
                        return;
                    } else if (500 == responseCode) {
                        callback.onError(responseCode, "Internal server error");
                        return;
                    } else {
                        callback.onError(responseCode, response.errorMessage);
                        return;
                    }
                }
                // One error covers every case not reported above, so callers cannot tell a null
                // response from a rejected result.
                callback.onError(ErrorCodes.UNKNOWN_ERROR, "Intended error.");
            }
        }).start();
    }

    @Override
    public String getCallThroughNumber() {
        // Returns the value last stored by updateCallThroughNumber. It is null until a 2xx
        // response has been handled, and it can be an empty string after one.
        return mCallThroughNumber;
    }

}
