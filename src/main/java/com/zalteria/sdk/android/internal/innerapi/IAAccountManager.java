package com.zalteria.sdk.android.internal.innerapi;

import com.zalteria.sdk.android.AccountService;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.internal.innerapi.model.PaymentMethod;
import com.zalteria.sdk.android.internal.innerapi.model.TopUpPackage;
import com.zalteria.sdk.android.internal.innerapi.model.TransactionHistory;
import com.zalteria.sdk.android.internal.service.ServiceNetworkMonitor;
import com.zalteria.sdk.android.model.CreditInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Interface for Vyke Accounting operation.
 *
 */
public interface IAAccountManager {

    /**
     * Query buy product detail from network
     *
     * @param pin      pin code
     * @param callback callback to listen the result
     * @return unique request id
     */
    String getBuyProductDetailFromNetwork(String pin, GetBuyProductDetailCallback callback);

    /**
     * Get Balance Info of current account
     *
     * @param pin      recharge pin code to be inquired
     * @param callback callback to listen the result
     * @return Info that carries by CreditInfo Entity
     */
    CreditInfo getZalteriaBalance(String pin, AccountService.BalanceCallback callback);

    /**
     * Get TopUp packages list by phone number from local
     *
     * @param netPrefix netPrefix to inquire
     * @return TopUp packages list
     */
    @Deprecated
    ArrayList<TopUpPackage> getTopUpPackagesFromLocal(String netPrefix);

    /**
     * Get TopUp packages list by phone number from SDK
     *
     * @param netPrefix netPrefix to inquire
     * @return TopUp packages list
     */
    ArrayList<TopUpPackage> getTopUpPackagesFromNetwork(String netPrefix, GetTopUpPackagesCallback callback);

    /**
     * Get Type of payment methods for Vyke
     *
     * @param callback callback to listen the result
     */
    public void getPaymentTypes(GetPaymentMethodCallback callback);

    /**
     * Interface definition for a callback to be
     * invoked when Zalteria TopUp Packages queried
     */
    public interface GetTopUpPackagesCallback {
        /**
         * Triggered, When a TopUp package has been queried successfully
         *
         * @param list TopUp package entities
         */
        void onSuccess(List<TopUpPackage> list);

        /**
         * Triggered, When a TopUp package has been queried failed
         *
         * @param error Error code
         */
        void onError(int error, String reason);
    }

    /**
     * Interface definition for a callback to be
     * invoked when Zalteria Products Detail MATCHING info is queried
     */
    public interface GetBuyProductDetailCallback {
        /**
         * Triggered, When Zalteria Products Detail MATCHING info has been queried successfully
         *
         * @param creditInfo buy product matching info
         */
        void onSuccess(String creditInfo);

        /**
         * Triggered, When Zalteria Products Detail MATCHING info has been queried failed
         *
         * @param error Error code
         */
        void onError(int error, String reason);
    }

    /**
     * Interface definition for a callback to be
     * invoked when Payment Type queried
     */
    public interface GetPaymentMethodCallback {
        /**
         * Triggered, When Payment Type has been queried successfully
         *
         * @param list Payment Type entities
         */
        void onSuccess(List<PaymentMethod> list);

        /**
         * Triggered, When Payment Type has been queried failed
         *
         * @param error Error code
         */
        void onError(int error, String reason);
    }

    /**
     * Register a network status receiver
     *
     * @param listener
     */
    void registerNetworkListener(ServiceNetworkMonitor.NetworkConnectivityListener listener);

    /**
     * Unregister a network status receiver
     *
     * @param listener
     */
    void unregisterNetworkListener(ServiceNetworkMonitor.NetworkConnectivityListener listener);


    /**
     * Get Transaction History
     * @param callback command response process after network operation completed
     * @return
     */
    public ArrayList<TransactionHistory> getTransactionHistory(Callbacks.SingleCallback<ArrayList<TransactionHistory>> callback);

    /**
     * Returns the verification result directly as a boolean, unlike the callback-based queries in
     * this interface. The caller waits for the answer and gets no error code or reason text.
     */
    public boolean isTransactionVerified(String pin, String platform, String transactionID, String state, String transactionCurrency);

    /**
     * Function to read the region ISO of received phone number
     * (number parameter can be either a netprefix or in bare format
     * @param number
     * @return
     */
    public String getRegionCodeOfPhoneNumber(String number);

    /**
     * Called when completely new sign up flow is done.
     */
    public void clearCompletelyNewRegistrationFlag();

    /*
    * check for completely new registration flag
    */
    public boolean isCompletelyNewRegistration();

    /**
     * tells the type of Zalteria Rewards
     */
    public enum ZKRewardType {SIGN_UP, INVITATION}

    /**
     * Function to send invitation to the received number list
     * @param inviteMobile
     */
    public void invite(List<String> inviteMobile);

    /**
     * Function to migrate from old PIN based account to username based account
     * @param oldPin
     * @param username
     * @param password
     * @param voidCallback
     */
    public void migratePhoneNumber(String oldPin, String username, String password, Callbacks.VoidCallback voidCallback);

    /**
     * Counterpart of hadPreValidation below. It takes no arguments, so it works on whatever
     * pre-validation state the implementation keeps, not on a caller-supplied account.
     */
    public void clearPreValidation();

    /**
     * Reports the pre-validation state that clearPreValidation resets. It takes no arguments and
     * returns a plain boolean.
     */
    public boolean hadPreValidation();

    /**
     * Takes no input and returns nothing, so any outcome shows only through state the
     * implementation keeps.
     */
    public void updatePendingInvites();

    /**
     * Takes the same List of number strings as invite above. Neither method returns a result or
     * takes a callback.
     */
    public void sendInvitationToPhoneNumbers(List<String> mobileNumbers);
}
