/*
 * Serves the SDK's payment and account requests: call prices per phone number or per currency,
 * balance and expiry, top-up packages, payment methods, purchase URLs, invitations and award
 * broadcasts. Many public methods start a worker thread and answer through the caller's callback
 * on that thread, and some also return a stored or placeholder value at once. Call rates go from
 * the network into DestinationRatesDAO, then into a per-currency RAM map that updateCallBack
 * reads. Lists guarded by the class lock let concurrent price lookups for one currency share one
 * in-flight fetch. Balance and expiry results are saved in SettingsManager so later calls can
 * return them immediately.
 */
package com.zalteria.sdk.android.internal.common;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalteria.sdk.android.AccountService;
import com.zalteria.sdk.android.BroadcastConstants;
import com.zalteria.sdk.android.ErrorCodes;
import com.zalteria.sdk.android.internal.common.model.UserContainer;
import com.zalteria.sdk.android.internal.common.webapi.FEResponseParser;
import com.zalteria.sdk.android.internal.common.webapi.FEReturnCode;
import com.zalteria.sdk.android.internal.common.webapi.WebApiClientV2;
import com.zalteria.sdk.android.internal.innerapi.IAAccountManager;
import com.zalteria.sdk.android.internal.innerapi.model.PaymentMethod;
import com.zalteria.sdk.android.internal.innerapi.model.PendingInvitationItem;
import com.zalteria.sdk.android.internal.innerapi.model.TopUpPackage;
import com.zalteria.sdk.android.internal.innerapi.model.TransactionHistory;
import com.zalteria.sdk.android.internal.main.ThreadsManager;
import com.zalteria.sdk.android.internal.main.dao.DestinationRatesDAO;
import com.zalteria.sdk.android.internal.main.dao.PendingInvitationItemDAO;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.model.CallRates;
import com.zalteria.sdk.android.model.CreditInfo;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentUtils {

    protected static final boolean DBG = false;
    protected static final String TAG = "PaymentUtils";
    /**
     * Keyed by currency code; each value maps a country ISO code to that country's rates. Only
     * readDestinationRatesFromDbAndCacheToRAM fills it, and it puts a whole new map each time.
     * Readers in updateCallBack therefore see either the old map or the new one, never one still
     * being built.
     */
    private static ConcurrentHashMap<String, HashMap<String, CallRates>> mDestinationRateCache = new ConcurrentHashMap<String, HashMap<String, CallRates>>();
    /**
     * Currencies whose rates were fetched in this process, or whose refresh-only fetch has already
     * started. A refresh with no callback is skipped for any currency found here, so cache hits
     * start at most one refresh-only fetch per currency.
     */
    private static ArrayList<String> mIsCurrentCurrencyCachedInLocalSession = new ArrayList<String>();
    /**
     * Currencies with a network fetch in progress. While a currency is listed, later callers only
     * queue their observer, and the thread that started the fetch answers them all.
     */
    private static ArrayList<String> mIsFetchingCurrency = new ArrayList<String>();
    /**
     * JSON keys read from the credits and expiry responses.
     */
    private static final String CRDEITS = "credits";
    private static final String CURRENCY_CODE = "currencyCode";
    private static final String EXPIRATION_TIME = "expirationTime";
    /**
     * Price callbacks waiting for an in-flight fetch, each with the number it asked about. Weak
     * references keep waiting from holding callers in memory.
     */
    private static ArrayList<CurrencyObserver> mCurrenyObservers = new ArrayList<CurrencyObserver>();

    /**
     * The reference itself is the queued entry: get() yields the callback, or null once the
     * callback has been collected. The number, the incomplete-number flag and the parsed detail
     * are kept so the answer can be built for this caller after the fetch.
     */
    private static class CurrencyObserver extends WeakReference<AccountService.CallPriceCallback> {
        final String phoneNumber;
        final boolean showPricesForIncompletivePhoneNumber;
        final ZKPhoneNumberUtil.PhoneNumberDetailInfo phoneNumDetail;

        CurrencyObserver(AccountService.CallPriceCallback callback, String phoneNumber, boolean showPricesForIncompletivePhoneNumber, ZKPhoneNumberUtil.PhoneNumberDetailInfo phoneNumDetail) {
            super(callback);
            this.phoneNumber = phoneNumber;
            this.showPricesForIncompletivePhoneNumber = showPricesForIncompletivePhoneNumber;
            this.phoneNumDetail = phoneNumDetail;
        }
    }

    /**
     * JSON keys of top-up product objects. getTopUpPackagesFromNetwork reads id, description,
     * currency and value, and parseTopUps reads currencyCode, price, packageId, packageName and
     * bonusPercent.
     */
    private static final String PACKAGE_NAME = "packageName";
    private static final String VALUE = "value";
    private static final String BONUS_PERCENT = "bonusPercent";
    private static final String PACKAGE_ID = "packageId";
    private static final String CURRENCY = "currency";
    private static final String DESCRIPTION = "description";
    private static final String PRODUCT_ID = "id";
    private static final String PRICE = "price";
    
    /**
     * Runs on a new thread in one of two modes. With a callback, it queues an observer that waits
     * for fresh rates. With null, it is a refresh-only request, dropped if the currency is already
     * marked in the session list. In both modes only one fetch per currency runs at a time.
     * Example: lookups A and B for an uncached currency arrive together. A's thread marks the
     * currency as fetching and reads the network, while B's thread queues its observer and
     * returns. When A's fetch ends, both are answered from the refreshed cache.
     */
    private static void checkTimeAndUpdateCache(final String phoneNumber, final String currency, final AccountService.CallPriceCallback callback, final boolean showPricesForIncompletivePhoneNumber, final ZKPhoneNumberUtil.PhoneNumberDetailInfo phoneNumDetail){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The lists are shared by every query thread, so each check and change of them runs
                // under the class lock; the network read runs outside it.
                synchronized (PaymentUtils.class) {
                    // A null callback marks a refresh-only call. Marking the currency before the
                    // fetch keeps a burst of cache hits from starting several refreshes.
                    if (callback == null) {
                        if (mIsCurrentCurrencyCachedInLocalSession.contains(currency)) {
                            // don't read by doing remote API.
                            return;
                        } else {
                            mIsCurrentCurrencyCachedInLocalSession.add(currency);
                        }
                    } else {
                        // The observer is queued before the in-flight check, so a caller arriving
                        // mid-fetch is still answered when that fetch completes.
                        mCurrenyObservers.add(new CurrencyObserver(callback, phoneNumber, showPricesForIncompletivePhoneNumber, phoneNumDetail));
                    }
                    // Another thread already owns the fetch for this currency and will answer
                    // every queued observer, including the one just added.
                    if (mIsFetchingCurrency.contains(currency)) {
                        return;
                    }
                    mIsFetchingCurrency.add(currency);
                }
                // Runs outside the lock, so lookups for other currencies and observers joining
                // this one are not blocked by the network read. If the fetch fails, the RAM map
                // stays as it was, and the observers below get the older rates or an empty list.
                readDestinationRatesFromNetworkAndCacheToRAM(currency);
                // The fetching mark is cleared and the observers are answered in one locked block.
                // No observer can be queued between the two steps and then be left waiting,
                // because a later caller finds the mark gone and starts its own fetch.
                synchronized (PaymentUtils.class) {
                    mIsFetchingCurrency.remove(currency);
                    mIsCurrentCurrencyCachedInLocalSession.add(currency);
                    // Each observer is answered for its own number. A weak reference may already be
                    // cleared, in which case get() returns null and updateCallBack returns without
                    // doing anything.
                    for (CurrencyObserver item : mCurrenyObservers) {
                        updateCallBack(item.phoneNumber, currency, item.get(), item.showPricesForIncompletivePhoneNumber, item.phoneNumDetail);
                    }
                    mCurrenyObservers.clear();
                }
            }
        }).start();
    }

    /**
     * Runs on the executor thread from queryCallPriceForPhoneNumber, which has already rejected a
     * null callback. Empty arguments, or a number the phone utility marks invalid, are reported as
     * INVALID_PARAMETER here. Otherwise rates come from RAM, then the database, then the network.
     * A cached answer is delivered at once and followed by a refresh-only fetch. A full miss
     * leaves the caller queued until the network fetch finishes.
     */
    private static void doQueryPhoneNumberPriceInBG(String phoneNumber, final String currency,
            final AccountService.CallPriceCallback callback, final boolean showPricesForIncompletivePhoneNumber) {
        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(currency)) {
            callback.onError(ErrorCodes.INVALID_PARAMETER, ErrorCodes.getErrorMessage(ErrorCodes.INVALID_PARAMETER));
            return;
        }
        // Fills phoneNumDetail with the validity flag, country ISO and number type that
        // updateCallBack uses to pick the rate.
        ZKPhoneNumberUtil.PhoneNumberDetailInfo phoneNumDetail = new ZKPhoneNumberUtil.PhoneNumberDetailInfo();
        ZKPhoneNumberUtil.toLeadingPlugsFormatAndGetCountryISO(phoneNumber, phoneNumDetail);
        if (!phoneNumDetail.isValid) {
            callback.onError(ErrorCodes.INVALID_PARAMETER, ErrorCodes.getErrorMessage(ErrorCodes.INVALID_PARAMETER));
            return;
        }

        // A currency already in RAM is answered from there even if its rates are old; the refresh
        // that follows only affects later lookups.
        if (!mDestinationRateCache.containsKey(currency)) {
            // load from sql and cache it.
            int cacheSize = readDestinationRatesFromDbAndCacheToRAM(currency);
            // Zero means the database holds no rates for this currency and the RAM map was left
            // unset.
            if (cacheSize <= 0) {
                // read from remote api because caches are not ready
                // we have to wait for result from server to make the final
                // decision.
                checkTimeAndUpdateCache(phoneNumber, currency, callback, showPricesForIncompletivePhoneNumber, phoneNumDetail);
            } else {
                // update the callback first,because we have cache now.
                updateCallBack(phoneNumber, currency, callback, showPricesForIncompletivePhoneNumber, phoneNumDetail);
                // then refresh the cache in background thread.
                checkTimeAndUpdateCache(phoneNumber, currency, null, showPricesForIncompletivePhoneNumber, phoneNumDetail);
            }
        } else {
            // update the callback with cache value first, because we have cache now
            updateCallBack(phoneNumber, currency, callback, showPricesForIncompletivePhoneNumber, phoneNumDetail);
            // then refresh the cache in background thread.
            checkTimeAndUpdateCache(phoneNumber, currency, null, showPricesForIncompletivePhoneNumber, phoneNumDetail);
        }
    }

    /**
     * Returns null at once; the purchase URL or an error reaches the callback from a new thread.
     * Success needs HTTP 200, a non-empty body that parses as a JSON object, and a result field of
     * 0. optInt yields 0 when result is absent, so such a body also counts as success, and its url
     * field is passed on. Every other outcome, whatever the status code, is reported as
     * UNKNOWN_ERROR.
     */
    public static String getBuyProductDetailFromNetwork(final String id, final IAAccountManager.GetBuyProductDetailCallback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                WebApiClientV2 client = new WebApiClientV2();
                NetworkUtility.Response responseResult = client.getBuyProductDetailById(id);
                if (responseResult.responseCode == 200) {

                    String response = responseResult.responseValue;
                    if (TextUtils.isEmpty(response)) {
                        callback.onError(ErrorCodes.UNKNOWN_ERROR, "Intended error.");
                    } else {
                        try {
                            JSONObject object = new JSONObject(response);
                            int result = object.optInt("result");
                            if (result == 0) {
                                String url = object.optString("url");
                                if (url != null) {
                                    callback.onSuccess(url);
                                } else {
                                    callback.onError(ErrorCodes.UNKNOWN_ERROR, "Intended error.");
                                }
                            } else {
                                callback.onError(ErrorCodes.UNKNOWN_ERROR, "Intended error.");
                            }

                        } catch (JSONException e) {
                            callback.onError(ErrorCodes.UNKNOWN_ERROR, "Intended error.");
                        }
                    }

                } else if (responseResult.responseCode == 400) {
                    callback.onError(ErrorCodes.UNKNOWN_ERROR, "Intended error.");
                } else if (responseResult.responseCode == 500) {
                    callback.onError(ErrorCodes.UNKNOWN_ERROR, "Intended error.");
                } else {
                    callback.onError(ErrorCodes.UNKNOWN_ERROR, "Intended error.");
                }
            }
        }).start();
        return null;
    }

    /**
     * An empty currency is rejected on the calling thread. Otherwise the fetch runs on a thread
     * named "Reading calling prices", and the callback fires there. Fetched rates are written to
     * the database but not to the RAM map, so a later price lookup whose currency is missing from
     * RAM picks them up through the database load. A null result from the network or the parser
     * becomes INTERNAL_ERROR.
     */
    public static void getCallPricesForAllCountries(final String currency,
                                                    final AccountService.CallPricesCallback callback){
        if (TextUtils.isEmpty(currency)) {
            callback.onError(ErrorCodes.INVALID_PARAMETER, ErrorCodes.getErrorMessage(ErrorCodes.INVALID_PARAMETER));
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                ArrayList<CallRates> callRatesList = readPricesFromNetwork(currency);
                if(callRatesList != null){
                    // save them in sql
                    DestinationRatesDAO.getInstance().updateOrInsertDestinationRates(currency, callRatesList);
                    // call callback
                    callback.onSuccess(callRatesList);
                }else{
                    callback.onError(ErrorCodes.INTERNAL_ERROR, ErrorCodes.getErrorMessage(ErrorCodes.INTERNAL_ERROR));
                }
            }
        };
        new Thread(task,"Reading calling prices").start();
    }

    /**
     * Synchronous database read with no network access; it returns whatever DestinationRatesDAO
     * holds for the currency.
     */
    public static ArrayList<CallRates> getCallPricesForAllCountriesLocally(final String currency){
        return readDestinationRatesFromDB(currency);
    }

    /**
     * Returns the last stored balance at once, or null when none is stored. The fresh value
     * arrives later through onResult on a worker thread. Null arguments return null and no
     * callback is made.
     */
    public static CreditInfo getCreditInBackground(final Context context, final String currencyCode,
            final AccountService.BalanceCallback callback) {
        if (context == null || currencyCode == null || callback == null) {
            return null;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                WebApiClientV2 client = new WebApiClientV2();
                UserContainer userContanier = SettingsManager.getInstance().getUserContainer();
                JSONObject creditsJson = client.getCredits(currencyCode, userContanier);

                CreditInfo creditInfo = null;
                if (creditsJson != null && !TextUtils.isEmpty(creditsJson.toString())) {
                    FEResponseParser parser = new FEResponseParser();
                    // A status code other than 0 leaves creditInfo null, which is reported below
                    // as INTERNAL_ERROR.
                    if (parser.getStatusCode(creditsJson) == 0) {
                        try {
                            JSONArray jsonArray = parser.getContentArray(creditsJson);
                            // Only entries whose currency code matches the request are taken, and
                            // a later match replaces an earlier one. Example: entries for USD and
                            // EUR with currencyCode EUR yield the EUR credits; two EUR entries
                            // yield the second.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObj = jsonArray.getJSONObject(i);
                                String jsonCRDEITS = jsonObj.getString(CRDEITS);
                                String jsonCurrencyCode = jsonObj.getString(CURRENCY_CODE);
                                if (!TextUtils.isEmpty(jsonCRDEITS)
                                        && TextUtils.equals(currencyCode, jsonCurrencyCode)) {
                                    // The fetch time is stamped here, while the stored copy
                                    // returned by the outer method carries 0.
                                    long netFetchedTimeInMS = System.currentTimeMillis();
                                    creditInfo = new CreditInfo(jsonCRDEITS, currencyCode,
                                            netFetchedTimeInMS);
                                }
                            }
                        } catch (final JSONException e) {
                            // keep whatever was parsed before the failure
                        }
                    }
                }

                if (creditInfo != null) {
                    SettingsManager manager = SettingsManager.getInstance();
                    // Balance and currency are persisted before the callback, so the next call's
                    // immediate return already shows this balance.
                    manager.storeBalanceCurrency(creditInfo.getCurrencyCode());
                    manager.storeBalanceValue(String.valueOf(creditInfo.getCredit()));
                    callback.onResult(0 ,creditInfo);
                } else {
                    callback.onResult(ErrorCodes.INTERNAL_ERROR, null);
                }
            }
        }, "read credit").start();

        // Read after the worker starts, so this may already be the fresh value if the worker
        // finished first. Both value and currency must be non-empty for a result.
        String value = SettingsManager.getInstance().retriveBalanceValue();
        String currency = SettingsManager.getInstance().retriveBalanceCurrency();
        if (!TextUtils.isEmpty(currency) && !TextUtils.isEmpty(value)) {
            return new CreditInfo(value, currency, 0);
        }
        return null;
    }

    /**
     * Returns the stored expiry date at once, possibly null; the fresh date reaches onResult from
     * a thread named "read expire date". Null arguments return null with no callback. A status of
     * "0000" means success. The connection-error code from FEReturnCode is reported as 104. Any
     * other status, a null response or a missing expirationTime field ends as INTERNAL_ERROR.
     */
    public static Date getExpireTimeInBackground(final Context context, final AccountService.ExpiryDateCallback callback) {
        if (context == null || callback == null) {
            return null;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                WebApiClientV2 client = new WebApiClientV2();
                UserContainer userContainer = SettingsManager.getInstance().getUserContainer();
                JSONObject expiryJson = client.getExpirationTime(userContainer);
                String date = null;
                if(expiryJson!=null){
                    if(!TextUtils.isEmpty(expiryJson.toString())) {
                        FEResponseParser parser = new FEResponseParser();
                        String statusCode = parser.getStatusCodeInString(expiryJson);
                        String result = "0000";
                        if(statusCode.equals(result)) {
                            try {
                                JSONObject  contents = parser.getContent(expiryJson);
                                date = contents.getString(EXPIRATION_TIME);

                            } catch (final JSONException e) {
                                callback.onResult(ErrorCodes.INTERNAL_ERROR , null);
                                return;
                            }
                        }else{
                            String connECodetNull = FEReturnCode.S_HTTP_CONNECTION_ERROR_CODE;
                            if(statusCode.equals(connECodetNull)) {
                                callback.onResult(104, null);
                                return;
                            }
                        }
                    }
                }

                if(date!=null) {
                    // The server date must match this pattern under the default locale. A mismatch
                    // is reported as INTERNAL_ERROR, and nothing is stored.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault());
                    Date dateFormat;
                    try {
                        dateFormat = sdf.parse(date);
                    } catch (ParseException e) {
                        callback.onResult(ErrorCodes.INTERNAL_ERROR, null);
                        return;
                    }

                    SettingsManager manager = SettingsManager.getInstance();
                    // Stored before the callback, so the next call returns it immediately.
                    // getZalteriaCreditInBackground also returns this stored date.
                    manager.storeBalanceExpireDate(dateFormat);
                    callback.onResult(0 , dateFormat);
                }else {
                    callback.onResult(ErrorCodes.INTERNAL_ERROR , null);
                }

            }
        }, "read expire date").start();

        Date time = SettingsManager.getInstance().retriveBalanceExpireDate();
        return time;
    }

    /**
     * Fetches payment methods on a new thread and answers only through the callback. HTTP 200 with
     * a body lacking a methods array gives an empty list as success. Each array entry becomes a
     * PaymentMethod from its id and description, and optString supplies an empty string for a
     * missing field. A non-200 status, an empty body or unparseable JSON gives UNKNOWN_ERROR.
     */
    public static void getPaymentTypes(final IAAccountManager.GetPaymentMethodCallback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                WebApiClientV2 client = new WebApiClientV2();
                NetworkUtility.Response responseResult = client.getPaymentTypes();
                if (responseResult.responseCode == 200) {
                    String response = responseResult.responseValue;
                    if (TextUtils.isEmpty(response)) {
                        callback.onError(ErrorCodes.UNKNOWN_ERROR, "Intended error.");
                    } else {

                        try {
                            ArrayList<PaymentMethod> methodList = new ArrayList<PaymentMethod>();
                            JSONObject object = new JSONObject(response);
                            JSONArray array = object.optJSONArray("methods");
                            if(array==null){
                                callback.onSuccess(methodList);
                                return;
                            }

                            for(int i = 0; i< array.length(); i++) {
                                JSONObject item = array.optJSONObject(i);
                                String id = item.optString("id");
                                String description = item.optString("description");
                                PaymentMethod method = new PaymentMethod(id, description);
                                methodList.add(method);
                            }

                            callback.onSuccess(methodList);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(ErrorCodes.UNKNOWN_ERROR, "Intended error.");
                        }
                    }
                } else {
                    callback.onError(ErrorCodes.UNKNOWN_ERROR, "Intended error.");
                }
            }
        }).start();


    }

    /**
     * Returns a new empty list at once; the packages reach the callback from a thread named "read
     * top_ups". The currency argument is only checked for emptiness, and an empty one yields an
     * empty list as success. Each package's currency is taken from the product itself. Success
     * needs HTTP 200, a result of 0 and a products array.
     */
    public static ArrayList<TopUpPackage> getTopUpPackagesFromNetwork(final String currency, final IAAccountManager.GetTopUpPackagesCallback callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(currency)) {
                    callback.onSuccess(new ArrayList<TopUpPackage>(0));
                    return;
                }

                WebApiClientV2 client = new WebApiClientV2();
                NetworkUtility.Response response = client.getAvailableTopUps();
                if (response.responseCode == 200) {
                    String responseJoinJson = response.responseValue;
                    if (TextUtils.isEmpty(responseJoinJson)) {
                        callback.onError(ErrorCodes.UNKNOWN_ERROR, "Intended error.");
                    } else {
                        try {
                            JSONObject responseObject = new JSONObject(responseJoinJson);
                            int result = responseObject.optInt("result");
                            if (result == 0) {
                                JSONArray products = responseObject.optJSONArray("products");
                                if (products != null) {
                                    int count = products.length();
                                    ArrayList<TopUpPackage> topUpPackages = new ArrayList<TopUpPackage>(count);
                                    for (int i = 0; i < count; i++) {
                                        // getString throws when a product lacks id, description,
                                        // currency or value. One incomplete product therefore
                                        // turns the whole reply into UNKNOWN_ERROR rather than a
                                        // shorter list.
                                        JSONObject product = products.getJSONObject(i);
                                        String productId = product.getString(PRODUCT_ID);
                                        String productDesc = product.getString(DESCRIPTION);
                                        String currency = product.getString(CURRENCY);
                                        String price = product.getString(VALUE);
                                        TopUpPackage topUp = new TopUpPackage();
                                        topUp.setPackageId(productId);
                                        topUp.setDescription(productDesc);
                                        topUp.setCurrencyCode(currency);
                                        topUp.setPriceFromFES(price);
                                        topUpPackages.add(topUp);
                                    }
                                    callback.onSuccess(topUpPackages);
                                } else {
                                    callback.onError(ErrorCodes.UNKNOWN_ERROR, "Intended error.");
                                }
                            } else {
                                callback.onError(ErrorCodes.UNKNOWN_ERROR, "Intended error.");
                            }
                        } catch (JSONException e) {
                            callback.onError(ErrorCodes.UNKNOWN_ERROR, "Intended error.");
                        }
                    }
                } else {
                    callback.onError(ErrorCodes.UNKNOWN_ERROR, "Intended error.");
                }
            }
        }, "read top_ups").start();
        return new ArrayList<TopUpPackage>();
    }

    /**
     * Like getCreditInBackground, it returns the stored balance at once and delivers the fresh one
     * on a thread named "read credit". It uses a different client call, whose reply also carries
     * an expiry date. The immediate value includes the stored expiry date when there is one. Null
     * arguments return null with no callback.
     */
    public static CreditInfo getZalteriaCreditInBackground(final Context context, final String currencyCode,
            final AccountService.BalanceCallback callback) {
        if (context == null || currencyCode == null || callback == null) {
            return null;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                CreditInfo creditInfo = null;
                NetworkUtility.Response response = WebApiClientV2.getZalteriaBalance();
                if (response == null) {
                    callback.onResult(ErrorCodes.INTERNAL_ERROR, null);
                    return;
                }
                if (response.responseCode == 200) {
                    if (!TextUtils.isEmpty(response.responseValue)) {
                        try {
                            JSONObject jsonObj = new JSONObject(response.responseValue);
                            // optString gives an empty string for a missing field, so an absent
                            // balance or currency is still stored and returned as empty text.
                            String balance = jsonObj.optString("balance");
                            String currency = jsonObj.optString("currency");
                            String expiry = jsonObj.optString("expiry");
                            creditInfo = new CreditInfo(balance, currency, 0);
                            // Balance and currency are stored before the expiry is parsed. A bad
                            // expiry therefore leaves the new balance stored even though the
                            // callback gets INTERNAL_ERROR.
                            SettingsManager.getInstance().storeBalanceValue(balance);
                            SettingsManager.getInstance().storeBalanceCurrency(currency);
                            if (!TextUtils.isEmpty(expiry)) {
                                // The expiry is parsed as year-month-day with no time, unlike the
                                // timestamp pattern in getExpireTimeInBackground. Both results go
                                // to the same stored expire date.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                Date expiryDate = null;
                                try {
                                    expiryDate = sdf.parse(expiry);
                                    SettingsManager.getInstance().storeBalanceExpireDate(expiryDate);
                                } catch (ParseException e) {
                                    callback.onResult(ErrorCodes.INTERNAL_ERROR, null);
                                    return;
                                }
                                if (expiryDate != null) {
                                    creditInfo.setExpireDate(expiryDate);
                                }
                            }
                            callback.onResult(0, creditInfo);
                        } catch (final JSONException e) {
                            callback.onResult(ErrorCodes.INTERNAL_ERROR, null);
                        }
                    } else {
                        callback.onResult(ErrorCodes.INTERNAL_ERROR, null);
                    }
                } else {
                    callback.onResult(ErrorCodes.INTERNAL_ERROR, null);
                }
            }
        }, "read credit").start();

        String value = SettingsManager.getInstance().retriveBalanceValue();
        String currency = SettingsManager.getInstance().retriveBalanceCurrency();
        if (!TextUtils.isEmpty(currency) && !TextUtils.isEmpty(value)) {
            CreditInfo creditInfo = new CreditInfo(value, currency, 0);
            Date date = SettingsManager.getInstance().retriveBalanceExpireDate();
            if (date != null) {
                creditInfo.setExpireDate(date);
            }
            return creditInfo;
        }
        return null;
    }

    /**
     * Answers synchronously from the transaction history cached in SettingsManager.
     */
    public static ArrayList<TransactionHistory> getZalteriaTransactionHistory(int year, Callbacks.SingleCallback<ArrayList<TransactionHistory>> callBack) {
        return innerGetTransactionHistory(callBack);
    }

    private static ArrayList<TransactionHistory> innerGetTransactionHistory(final Callbacks.SingleCallback<ArrayList<TransactionHistory>> callBack) {
        return SettingsManager.getInstance().getTransactionHistoryCache();
    }

    /**
     * Each number is reduced with toBareFormat, and numbers that come back empty are dropped; if
     * none remain, nothing is sent. On a failed send, the remaining numbers are stored as one
     * comma-joined string, for example "n1,n2", in the pending invitations table. This is the form
     * the PendingInvitationItem overload splits when it retries. Success stores nothing.
     */
    public static void inviteMultipleUsers(final List<String> contacts) {
        if (contacts == null || contacts.isEmpty()) {
            return;
        }

        final List<String> renderedPhoneNumbers = new ArrayList<String>(contacts.size());
        for (String item : contacts) {
            String renderedEntry = ZKPhoneNumberUtil.toBareFormat(item);
            if (!TextUtils.isEmpty(renderedEntry)) {
                renderedPhoneNumbers.add(renderedEntry);
            }
        }
        if (renderedPhoneNumbers.isEmpty()) {
            return;
        }

        inviteUsers(renderedPhoneNumbers, new Callbacks.VoidCallback() {
            @Override
            public void onSuccess() {
                // do nothing.
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                PendingInvitationItemDAO.getInstance().insertNumbers(TextUtils.join(",", renderedPhoneNumbers));
            }
        });
    }
    
    /**
     * Retries a stored pending invitation. Its comma-separated contacts are split into numbers, so
     * "n1,n2" becomes two. On success the record is removed. On failure the record is kept, and
     * updateCount is called with its id.
     */
    public static void inviteMultipleUsers(final PendingInvitationItem item) {
        if (item == null) {
            return;
        }
        if (TextUtils.isEmpty(item.contacts)) {
            return;
        }

        String array[] = item.contacts.split(",");

        if (array == null) {
            PendingInvitationItemDAO.getInstance().removeContacts(item.id);
            return;
        }
        List<String> contacts = new ArrayList<String>(Arrays.asList(array));
        // A contacts value such as "," splits to an empty array, because String.split drops
        // trailing empty strings, so this returns with the record left in place.
        if (contacts.size() == 0) {
            return;
        }
        inviteUsers(contacts, new Callbacks.VoidCallback() {
            @Override
            public void onSuccess() {
                PendingInvitationItemDAO.getInstance().removeContacts(item.id);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                PendingInvitationItemDAO.getInstance().updateCount(item.id);
            }
        });
    }

    /**
     * Sends all numbers in one request on a thread named "invite". Only a non-null response with
     * HTTP 200 counts as success; anything else reaches onError as UNKNOWN_ERROR. A null or empty
     * list returns without calling either callback method.
     */
    private static void inviteUsers(final List<String> contacts, final Callbacks.VoidCallback callback) {
        if (contacts == null || contacts.size() <= 0) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                NetworkUtility.Response response = WebApiClientV2.invite(contacts);
                if (response != null && response.responseCode == 200) {
                    callback.onSuccess();
                } else {
                    callback.onError(ErrorCodes.UNKNOWN_ERROR, "Intended error.");
                }
            }
        }, "invite").start();
    }

    /**
     * Broadcasts that award details changed, through InAppBroadcastHelper with the SDK's context.
     * The cast selects the Parcelable overload of putExtra, so receivers read broadcastType back
     * as a Parcelable.
     */
    public static void onAwardDetailUpdated() {
        Intent intent = new Intent();
        intent.setAction("com.zalteria.sdk.android.action.BROADCAST");
        intent.putExtra("broadcastType", (Parcelable) BroadcastConstants.BroadcastType.AwardDetailUpdated);
        InAppBroadcastHelper.sendInAppBroadcast(ZalteriaSDK.getContext(), intent);
    }

    /**
     * Empty or null text sends nothing. Otherwise the broadcast carries the AwardReceived type and
     * the text under param_award_text.
     */
    public static void onAwardReceived(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("com.zalteria.sdk.android.action.BROADCAST");
        intent.putExtra("broadcastType", (Parcelable) BroadcastConstants.BroadcastType.AwardReceived);
        intent.putExtra("param_award_text", text);
        InAppBroadcastHelper.sendInAppBroadcast(ZalteriaSDK.getContext(), intent);
    }

    /**
     * Turns the countries array into one CallRates per country. Price types are matched
     * case-insensitively, other types are ignored, and a repeated type keeps its last price. A
     * country is kept only when it has both a FIXED and a MOBILE price. Example: FIXED 0.02 and
     * mobile 0.10 give landline 0.02 and mobile 0.10, while a country with only MOBILE is dropped.
     * A JSONException anywhere, such as a missing key, returns null instead of a partial list.
     */
    private static ArrayList<CallRates> parseCallRatesList(final JSONObject jb) {
        if (jb == null) {
            return null;
        }
        ArrayList<CallRates> mCallRatesList = new ArrayList<CallRates>();
        if (!TextUtils.isEmpty(jb.toString())) {
            FEResponseParser parser = new FEResponseParser();
            try {
                JSONArray jsonArray = parser.getCountriesArray(jb);
                int count = jsonArray.length();
                for (int i = 0; i < count; i++) {
                    CallRates entry = new CallRates();
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    String countryISOCode = jsonObj.getString("countryISOCode");
                    JSONArray rateArray = jsonObj.getJSONArray("prices");
                    entry.setCountryCode(countryISOCode);
                    boolean mobileValid = false;
                    boolean landlineValid = false;
                    for (int j = 0; j < rateArray.length(); j++) {
                        JSONObject objRate = rateArray.getJSONObject(j);
                        String destinationType = objRate.getString("destinationType");
                        if ("FIXED".equalsIgnoreCase(destinationType)) {
                            entry.setRateLandline(Float.parseFloat(objRate.getString("price")));
                            landlineValid = true;
                        } else if ("MOBILE".equalsIgnoreCase(destinationType)) {
                            entry.setRateMobile(Float.parseFloat(objRate.getString("price")));
                            mobileValid = true;
                        }
                    }
                    if (mobileValid && landlineValid) {
                        mCallRatesList.add(entry);
                    }
                }
            } catch (final JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        return mCallRatesList;
    }

    /**
     * Parses a top-up list whose status is "0000", keeping only packages whose currencyCode equals
     * toCurrency. It returns null for a null input, another status or a missing content array, and
     * an empty list when no package matches. Any JSONException is rethrown, so one package missing
     * a field fails the whole parse.
     */
    private static ArrayList<TopUpPackage> parseTopUps(final String toCurrency, final JSONObject jb) throws JSONException {
        if (jb == null) {
            return null;
        }

        ArrayList<TopUpPackage> topUpPackList = null;

        if (!TextUtils.isEmpty(jb.toString())) {
            FEResponseParser parser = new FEResponseParser();
            if ("0000".equals(parser.getStatusCodeInString(jb))) {

                try {
                    JSONArray topUpPackArray = parser.getContentArray(jb);
                    if (topUpPackArray == null) {
                        return null;
                    }
                    int count = topUpPackArray.length();
                    topUpPackList = new ArrayList<TopUpPackage>(count);
                    for (int i = 0; i < count; i++) {
                        JSONObject jsonTopUpPackObj = topUpPackArray.getJSONObject(i);
                        String currencyCode = jsonTopUpPackObj.getString(CURRENCY_CODE);
                        if (currencyCode.equals(toCurrency)){
                            String priceInFES = jsonTopUpPackObj.getString(PRICE);
                            String packageId = jsonTopUpPackObj.getString(PACKAGE_ID);
                            String packageName = jsonTopUpPackObj.getString(PACKAGE_NAME);
                            String bonusPercent = jsonTopUpPackObj.getString(BONUS_PERCENT);
                            TopUpPackage item = new TopUpPackage();
                            item.setPriceFromFES(priceInFES);
                            item.setPackageName(packageName);
                            item.setCurrencyCode(currencyCode);
                            item.setPackageId(packageId);
                            item.setBonusPercent(bonusPercent);
                            topUpPackList.add(item);
                        }

                    }

                } catch (final JSONException e) {
                    throw e;
                }
            }

        }

        return topUpPackList;
    }

    /**
     * A null callback ends the call with no work. Otherwise the lookup runs on the shared executor
     * from ThreadsManager. The callback is then invoked on that executor's thread when cached
     * rates exist or the input is invalid, or on a fetch thread after a network read.
     */
    public static void queryCallPriceForPhoneNumber(final String phoneNumber, final String currency,
            final AccountService.CallPriceCallback callback, final boolean showPricesForIncompletivePhoneNumber) {
        if (callback == null) {
            return;
        }

        Runnable command = new Runnable() {
            @Override
            public void run() {
                doQueryPhoneNumberPriceInBG(phoneNumber, currency, callback, showPricesForIncompletivePhoneNumber);
            }
        };
        ThreadsManager.getExecService().submit(command);
    }

    /**
     * Reads rates straight from DestinationRatesDAO on the calling thread, bypassing the RAM map.
     */
    public static ArrayList<CallRates> readDestinationRatesFromDB(final String currency) {
        return DestinationRatesDAO.getInstance().getCallingRates(currency);
    }

    /**
     * Loads the stored rates for a currency into the RAM map and returns how many countries it
     * holds. When the database has none, it returns 0 and leaves any earlier map untouched. Rows
     * sharing a country code collapse to the last one, so three rows with two distinct codes
     * return 2.
     */
    private static int readDestinationRatesFromDbAndCacheToRAM(final String currency) {
        ArrayList<CallRates> ratesList = readDestinationRatesFromDB(currency);
        if (ratesList == null || ratesList.size() <= 0) {
            // warning: NO cache items in sql
            return 0;
        } else {
            // resolve it to hashMap for quick temporary access.
            HashMap<String, CallRates> rateMap = new HashMap<String, CallRates>(ratesList.size());
            for (CallRates rates : ratesList) {
                rateMap.put(rates.getCountryCode(), rates);
            }
            mDestinationRateCache.put(currency, rateMap);
            return rateMap.size();
        }
    }

    /**
     * Fetches rates and writes them to the database. It then reloads the RAM map from the database
     * rather than from the fetched list, so RAM matches what was stored. When the DAO reports no
     * rows written, it returns 0 and the RAM map is not changed.
     */
    private static int readDestinationRatesFromNetworkAndCacheToRAM(final String currency) {
        ArrayList<CallRates> callRatesList = readPricesFromNetwork(currency);
        // save them in sql
        int insertRet = DestinationRatesDAO.getInstance().updateOrInsertDestinationRates(currency, callRatesList);
        if (insertRet <= 0) {
            return 0;
        } else {
            // read from sql
            int cachedSize = readDestinationRatesFromDbAndCacheToRAM(currency);
            return cachedSize;
        }
    }

    /**
     * Returns the parsed rates, or null for a null response, a non-200 status or an empty body.
     * Unparseable JSON leaves responseObject null, which parseCallRatesList also turns into null.
     */
    private static ArrayList<CallRates> readPricesFromNetwork(final String currency) {
        Context context = ZalteriaSDK.getContext();
        WebApiClientV2 client = new WebApiClientV2();
        NetworkUtility.Response response = client.getInternationalCallRates(currency,
                SettingsManager.getInstance().getUserContainer());

        if (response != null && response.responseCode == 200) {
            String responseJoinJson = response.responseValue;
            if (TextUtils.isEmpty(responseJoinJson)) {
                return null;
            } else {
                JSONObject responseObject = null;
                try {
                    responseObject = new JSONObject(responseJoinJson);
                } catch (JSONException e) {
                }
                return parseCallRatesList(responseObject);
            }
        } else {
            return null;
        }
    }

    /**
     * Builds the price list for one number from the RAM map and only ever calls onSuccess. A
     * country absent from the map gives an empty list. LANDLINE and MOBILE give one rate each.
     * UNKNOWN gives both rates sorted ascending when prices may be shown for incomplete numbers,
     * and an empty list otherwise. Example: mobile 0.10 and landline 0.02 for an UNKNOWN number
     * yield [0.02, 0.10].
     */
    private static void updateCallBack(String phoneNumber, final String currency,
            final AccountService.CallPriceCallback callback, boolean showPricesForIncompletivePhoneNumber, ZKPhoneNumberUtil.PhoneNumberDetailInfo phoneNumDetail) {
        if (callback == null) {
            return;
        }
        // On-net means the number's country equals the ISO code stored in SettingsManager; the
        // flag is passed to the callback unchanged.
        boolean isOnNet = phoneNumDetail.countryISO.equals(SettingsManager.getInstance().getIsoCode());

        HashMap<String, CallRates> rateMap = mDestinationRateCache.get(currency);
        ArrayList<Float> retList = null;
        if (rateMap != null && rateMap.containsKey(phoneNumDetail.countryISO)) {
            retList = new ArrayList<Float>(2);
            CallRates callRates = rateMap.get(phoneNumDetail.countryISO);
            // A key present with a null value leaves the list empty.
            if (callRates != null) {
                switch (phoneNumDetail.numberType) {
                case LANDLINE:
                    retList.add(callRates.getRateLandline());
                    break;
                case MOBILE:
                    retList.add(callRates.getRateMobile());
                    break;
                case UNKNOWN:
                    if (showPricesForIncompletivePhoneNumber) {
                        retList.add(callRates.getRateMobile());
                        retList.add(callRates.getRateLandline());
                        Collections.sort(retList);
                    }
                    break;
                default:
                    break;
                }
            }
        } else {
            retList = new ArrayList<Float>(0);
        }
        // The callback gets the number as the caller passed it, not the normalized form, along
        // with the country, on-net flag, number type and currency.
        callback.onSuccess(retList, phoneNumDetail.countryISO, isOnNet, phoneNumDetail.numberType, currency, phoneNumber);
    }
}
