package com.zalteria.sdk.android.internal.innerapi;

import android.database.Cursor;

import com.zalteria.sdk.android.CallController;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.PurchaseDetails;
import com.zalteria.sdk.android.internal.innerapi.vyke.BalanceInfo;
import com.zalteria.sdk.android.internal.innerapi.vyke.CreditBundle;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNCountry;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNDuration;
import com.zalteria.sdk.android.internal.innerapi.vyke.VykeRates;

import java.util.HashMap;
import java.util.List;

/**
 * Interface to handle vyke operations in SDK.
 *
 */
public interface IAVykeModuleManager {
    /**
     * Pairs with getCallThroughNumber, which reads the number this method refreshes.
     */
    void updateCallThroughNumber();

    /**
     * The cost and credit arrive as Strings and must be parsed by the receiver. ratePlans maps
     * each plan name to a Double.
     */
    public interface QueryCallPriceForPhoneNumberCallback {
        /**
         * Triggered, After Calling Though Call Price queried successfully
         *
         * @param ratePlans       Rate plans associated with the user
         * @param callCostInMilli cost of this call in credit
         * @param isFreeCall      true if it's a free call
         * @param numberType      type of the requested phone number
         * @param currencySymbol  currency symbol
         * @param currencyCode    currency code
         * @param pointsAmount    amount of call points
         * @param credit          updated credit
         */
        void onSuccess(HashMap<String, Double> ratePlans, String callCostInMilli, boolean isFreeCall, CallController.PhoneNumberType numberType, String currencySymbol, String currencyCode, int pointsAmount, String credit);

        /**
         * Triggered, After Calling Though Call Price queried failed
         *
         * @param error
         */
        void onError(int error, String reason);
    }

    /**
     * Reports the network result of getCallPricesForAllCountriesFromNetwork. The local variant
     * returns VykeRates directly instead.
     */
    public interface GetCallPricesCallback {
        /**
         * Triggered, when getting call rates successful
         *
         * @param vykeRates containing call rates for all countries without regions
         */
        void onSuccess(VykeRates vykeRates);

        /**
         * Triggered, when getting call rates not successful.
         *
         * @param error      error code
         * @param reasonText reason text for unsuccessful getting call rates
         */
        void onError(int error, String reasonText);
    }

    /**
     * Set up a callback call to the given destination.
     *
     * @param destinationNumber destination number to which one want to call through
     * @param number            number with which one want to call
     * @param callback          callback for this method
     */
    public void setUpCallbackCallWithDestination(String destinationNumber, String number, Callbacks.VoidCallback callback);

    /**
     * Set up a local access call to the given destination.
     *
     * @param destinationNumber destination number to which one want to call through
     * @param number            number with which one want to call
     * @param callback          callback for this method
     */
    public void setUpLocalAccessCallWithDestination(String destinationNumber, String number, Callbacks.VoidCallback callback);

    /**
     * ger updated list of call prices.
     *
     * @param language
     * @param callback
     */
    public void getCallPricesForAllCountriesFromNetwork(String language, GetCallPricesCallback callback);

    /**
     * Get call prices for all countries locally.
     *
     * @param language
     * @return vykeRates for given language
     */
    public VykeRates getCallPricesForAllCountriesLocally(String language);

    /**
     * Get Credit amount of current account.
     *
     * @param callback
     */
    public void getBalance(GetCreditCallback callback);

    /**
     * Callback interface to get credit amount.
     */
    public interface GetCreditCallback {
        /**
         * A single method carries both outcomes, so callers must check errorCode before relying on
         * balanceInfo.
         */
        void onResult(int errorCode, BalanceInfo balanceInfo);
    }

    /**
     * Buy tokens with the given product Id.
     *
     * @param productId product Id
     * @param callback  callback for product buying.
     */
     void buyBundle(String productId, Callbacks.VoidCallback callback);

    /**
     * Get bundle information.
     *
     * @param bundleType bundle type
     * @param currency currency type based on bundle type.
     * @param callback
     */
    public void getBundle(int bundleType, String currency, GetBundleCallback callback);

    /**
     * Get supported bundle types.
     *
     * @param callback
     */
    public void getBundleType(GetBundleTypeCallback callback);

    /**
     * Get supported bundle areas.
     *
     * @param bundleType
     * @param callback
     */
    public void getBundleArea(int bundleType, GetBundleAreaCallback callback);

    /**
     * Get Virtual Number Countries from server.
     *
     * @param callback
     */

    public void getVirtualNumberCountries(GetVirtualNumberCallback callback);

    /**
     * Get Google paid product list
     *
     * @param callback
     */

    public void getGoogleInAppProducts(Callbacks.ListCallback<PurchaseDetails> callback);


    /**
     * Get virtual number renew durations for given user.
     *
     * @param currency
     * @param callback
     */
    public void getVirtualNumberRenewDurations(String currency, GetVirtualNumberRenewCallback callback);

    /**
     * Callback for getting supported bundle types.
     */
    public interface GetBundleTypeCallback {
        /**
         * Like the other onResult callbacks below, this one reports an error code together with
         * the payload rather than through separate success and error methods.
         */
        public void onResult(int errorCode, int[] bundleTypes);
    }

    /**
     * Callback for getting supported bundle areas.
     */
    public interface GetBundleAreaCallback {
        public void onResult(int errorCode, List<String> bundleAreas);
    }

    /**
     * Callback for getting virtual number countries
     */
    public interface GetVirtualNumberCallback {
        public void onResult(int errorCode, List<VNCountry> vnCountryList);
    }

    /**
     * Callback for getting virtual number renew durations
     */
    public interface GetVirtualNumberRenewCallback {
        public void onResult(int errorCode, List<VNDuration> vnDurationList);
    }

    /**
     * Callback for getting bundle.
     */
    public interface GetBundleCallback {
        /**
         * Returns in-app and online bundles as two separate lists, so callers must handle each
         * list on its own.
         */
        public void onResult(int errorCode, List<CreditBundle> inAppBundles, List<CreditBundle> onlineBundles);
    }

    ;

    /**
     * Get query all the call logs for the given duration.
     *
     * @param logPeriodMilliSeconds the time called my in mill seconds.
     * @return Cursor  : All the call logs in the given period.
     */
    public Cursor queryCallLogs(long logPeriodMilliSeconds);

    /**
     * Get query all the call logs for the given duration and given call type.
     *
     * @param logPeriodMilliSeconds the time called my in milli seconds.
     * @param callLogType           the of the call logs.
     * @return Cursor  : All the call logs for the given period and given log type
     */
    public Cursor queryCallLogs(long logPeriodMilliSeconds, int callLogType);

    /**
     * Queries the price the user would pay for calling a given phone number.
     *
     * @param numberType
     * @param phoneNumber
     * @param queryCallPriceForPhoneNumberCallback
     */
    public void queryCallPriceForPhoneNumber( final String numberType, final String phoneNumber, final QueryCallPriceForPhoneNumberCallback queryCallPriceForPhoneNumberCallback );

    /**
     * Two independent setters for calling over GSM when there is no connection. One toggles the
     * behaviour and the other sets the delay value as an int.
     */
    public void setMakeGSMCallWhileNoConnection(final boolean value);
    public void setGSMCallDelayTimeWhileNoConnection(final int value);
    /**
     * Returns the number that updateCallThroughNumber refreshes.
     */
    public String getCallThroughNumber();

    /**
     *  transfer credit to specified user.
     * @param receivingUser user ID of the person who will receive the credit
     * @param creditAmount the amount to be transferred
     * @param pinOrFBId sender pin or FB ID
     * @param callback
     */
    public void transferCredit(String receivingUser, String creditAmount, String pinOrFBId, Callbacks.VoidCallback callback);
    /**
     * Sends the purchase as a single purchaseData string. The overload below takes each field
     * separately. Both report the result through an IntCallback.
     */
    public void verifyGooglePurchase(String pin, String platform, String purchaseData,
                                     Callbacks.IntCallback intCallback);
    /**
     * Field-by-field variant of the method above. purchaseTime and purchaseState are passed as
     * Strings, not numbers.
     */
    public void verifyGooglePurchase(String pin, String platform, String orderId, String packageName,String productId,String type, String purchaseTime, String purchaseState,
                                     Callbacks.IntCallback intCallback);
    /**
     * Returns a BalanceInfo directly, unlike getBalance, which reports through GetCreditCallback.
     */
    public BalanceInfo getCachedBalance();
}
