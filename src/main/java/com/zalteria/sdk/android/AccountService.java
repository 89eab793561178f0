package com.zalteria.sdk.android;

import com.zalteria.sdk.android.model.CallRates;
import com.zalteria.sdk.android.model.CallRecord;
import com.zalteria.sdk.android.model.CountryInfo;
import com.zalteria.sdk.android.model.CreditInfo;
import com.zalteria.sdk.android.model.LanguageInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * AccountService APIs
 *
 */
public interface AccountService {

    /**
     * The outcome is delivered only through the callback; the method itself returns nothing.
     */
    public void changePhoneNumber(String oldAddress, String newAddress,
                                  Callbacks.VoidCallback callback);

    public void validateChangingPhoneNumber(String requestKey,
                                            Callbacks.VoidCallback callback);

    /**
     * Failure and success come through separate methods. Only onError() carries an error code and
     * description.
     */
    public interface CallPriceCallback {
        public void onError(int errorCode, String description);

        /**
         * The prices list, the currency and the country names all arrive together in a single
         * success call.
         */
        public void onSuccess(List<Float> prices, String currency,
                              boolean isPstnRequired, CallController.PhoneNumberType numberType,
                              String originCountryName, String destCountryName);
    }

    /**
     * Unlike CallPriceCallback, these single-method callbacks report success and failure through
     * one method carrying an error code.
     */
    public interface MissedCallsCallback {
        public void onResult(int errorCode, ArrayList<CallRecord> list);
    }

    public interface ExpiryDateCallback {
        public void onResult(int errorCode, Date date);
    }

    /**
     * Used by getBalance(), which also returns a CreditInfo directly.
     */
    public interface BalanceCallback {
        public void onResult(int errorCode, CreditInfo creditInfo);
    }

    /**
     *
     * Get available currencies to purchase credits
     *
     */
    public ArrayList<String> getAvailableCurrencies();

    /**
     *
     * Fetch account balance
     *
     * @param currencyCode - currency which one needs to fetch, based on ISO 4217 currency code standard.
     * @param callback - receives the result
     */
    public CreditInfo getBalance(String currencyCode, BalanceCallback callback);

    /**
     * Returns a Date directly and also reports one, with an error code, through the callback.
     */
    public Date getExpiryDate(ExpiryDateCallback callback);

    public void getLanguagesAvailableForVoiceValidation(LanguagesCallback callback);

    public void getMissedCalls(MissedCallsCallback callback);

    public void getSupportedCountries(CountriesCallback callback);

    /**
     * To get the initial country selection details based on user's external IP address
     *
     * @param callback - receives the country
     */
    public void getProbableCountryBasedOnIPAddress(Callbacks.SingleCallback<CountryInfo> callback);

    /**
     * Logs the user in
     *
     * @param publicUserId
     *            :user public id
     * @param serverUrl
     *            :server url
     * @param domain
     *            : user domain for windows based authentication
     * @param domainUserName
     *            : user domain user name for windows based authentication
     * @param domainPassword
     *            : user domain user password for windows based authentication
     */
    public void login(String publicUserId, String serverUrl, String domain,
                      String domainUserName, String domainPassword, String authToken,
                      String orgIdCmp, Callbacks.VoidCallback callback);

    /**
     * Logout from current user. set clearUserInfo to true if you want to clear user data
     * information
     *
     * @param clearUserInfo
     *            : flag to determine if user information needs
     *            to be cleared
     */
    public void logout(boolean clearUserInfo, Callbacks.VoidCallback callback);

    /**
     * Logout from current user.
     */
    public void logout(Callbacks.VoidCallback callback);

    /**
     * update GCM token to the server
     *
     * @param token : push token
     */
    @Deprecated
    public void updateGCMToken(String token);


    /**
     * update FCM token to the server
     *
     * @param token : push token
     */
    public void updateFCMToken(String token);

    /**
     * Returns user Id from local cache
     *
     * @return user Id from local cache
     */
    public String getUserId();

    /**
     * @return User's phone number which is already registered, returns null if it was
     *         never registered
     */
    public String getRegisteredPhoneNumber();

    /**
     * Returns true if the user still needs to register a phone number.
     */
    public boolean userNeedsRegistration();

    /**
     * @return null in case phone number not registered otherwise registered ISO string eg- US/UK/IN
     */
    public String getRegisteredRegionCode();

    /**
     * Register user to server using phone number.
     *
     * @param phoneNumber
     *            : phone number to register
     * @param name
     *            - name of the user
     */
    public void registerPhoneNumber(String phoneNumber,
                                    String isoCountryCodeStr, String isdCode, String name,
                                    Callbacks.VoidCallback callback);

    /**
     * Validates the registration of the phone number.
     *
     * @param smsValidationCode
     *            : SMS Validation Code received through SMS.
     */
    public void validateRegistration(String smsValidationCode, Callbacks.VoidCallback callback);

    /**
     *
     * Makes a call to the device, in a given language code (for Voice Validation)
     *
     * @param languageCode ISO-639 2-letter language code format
     */
    public void makeCallToDeviceWithLanguageCode(String languageCode, Callbacks.VoidCallback callback);

    /**
     * Used by getCallPricesForAllCountriesFromNetwork(). Failure and success come through separate
     * methods.
     */
    public interface CallPricesCallback {
        public void onError(int errorCode, String description);

        public void onSuccess(ArrayList<CallRates> callRates);
    }

    /**
     * Used by getSupportedCountries().
     */
    public interface CountriesCallback {
        public void onError(int errorCode, String description);

        public void onSuccess(ArrayList<CountryInfo> supportedCountries);
    }

    /**
     * Used by getLanguagesAvailableForVoiceValidation().
     */
    public interface LanguagesCallback {
        public void onError(int errorCode, String description);

        public void onSuccess(ArrayList<LanguageInfo> languages);
    }

    /**
     * This form has no shouldSync argument. The four-argument overload lets the caller choose.
     */
    public void queryCallPriceForPhoneNumber(String currencyCode,
                                             String actualPhoneNumber, CallPriceCallback callback);


    /**
     * Same query as the three-argument form, with an explicit shouldSync flag.
     */
    public void queryCallPriceForPhoneNumber(String currencyCode,
                                             String actualPhoneNumber, CallPriceCallback callback, boolean shouldSync);

    /**
     * Asynchronous: results come through the callback. getCallPricesForAllCountriesLocally()
     * returns a list directly instead.
     */
    public void getCallPricesForAllCountriesFromNetwork(
            String currencyCode, CallPricesCallback callback);

    /**
     * Synchronous: returns its result directly instead of through a callback.
     */
    public ArrayList<CallRates> getCallPricesForAllCountriesLocally(String currencyCode);

    /**
     * Listen to incoming SMS . This is async method.
     *
     */
    public void listenForSMS(ActionCallback callback);

    public CallController.PhoneNumberType getPhoneNumberType(String phoneNumber);

    /**
     * This overload takes an explicit countryCode. The one-argument overload below does not.
     */
    public boolean isPhoneNumberValid(String phoneNumber,
                                      String countryCode);

    /**
     * informs if the phone is owned by me or not
     *
     */
    public boolean isPhoneNumberUserOwned(String phoneNumber);

    /**
     * This overload takes no country code.
     */
    public boolean isPhoneNumberValid(String phoneNumber);

    /**
     * Returns {@link AccountInfo} object for the currently logged in user.
     *
     */
    public AccountInfo getCurrentSignInUser();
}
