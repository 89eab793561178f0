/*
 * Shows one renewal option, with its length, unit and price taken from the arguments, and offers
 * two ways to pay for it: from the account balance through the profile manager, or as a one-time
 * Google Play in-app purchase. The balance path checks the cached balance, asks for confirmation,
 * renews, then broadcasts success and finishes the activity. The Play path connects a
 * BillingClient once the view exists, queries the product, and shows the second button only when
 * the product is found. At that point it also finishes any earlier open purchase of the product. A
 * completed purchase is verified with the server and then consumed, and consumption broadcasts the
 * same success action and finishes the activity.
 */
package com.belbelio.android.ui.fragments;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belbelio.android.app.AppState;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.util.DialogUtils;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.ProgressDialogHelper;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.CustomDialog;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.j.ButtonDrawable;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.vyke.BalanceInfo;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ProfileRenewItemFragment extends BaseFragment {

    /**
     * Argument keys shared by getBundle and onAttach. Both must use these same constants for the
     * values to round-trip.
     */
    private static final String KEY_MONTH = "month";
    private static final String KEY_PRICE = "price";
    private static final String KEY_GOOGLE_PRODUCT_ID = "google_product_id";
    private static final String KEY_DURATION_ID = "duration_id";
    private static final String KEY_UNIT = "unit";
    /**
     * A count of units: months or days, depending on mUnit.
     */
    private int mMonth;
    private String mPrice;
    private String googleProductId;
    private int mDurationId;
    private ZalteriaButton mGooglePurchaseButton;
    private String mUnit;

    /**
     * Created in handleGooglePlayPurchase after the view is built. The product query, purchase,
     * consume and disconnect calls all use it, so that method must run first.
     */
    private BillingClient billingClient = null;
    /**
     * Set only when the product query finds googleProductId. purchaseGoogleItem returns at once
     * while it is null.
     */
    private SkuDetails skuDetail = null;
    /**
     * Tracks whether the billing service is connected. The setup and disconnect callbacks set it.
     */
    private boolean isBillingConnected = false;
    /**
     * Kept in a field so onDestroyView can release it together with the client.
     */
    private PurchasesUpdatedListenerHelper purchasesUpdatedListenerHelper;

    /**
     * Builds the arguments that onAttach reads back. A unit of "M" (any case, surrounding spaces
     * ignored) means months; any other value means days.
     */
    public static Bundle getBundle(int month, String price, int durationId,String unit, String googleProductId) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_MONTH, month);
        bundle.putString(KEY_PRICE, price);
        bundle.putString(KEY_UNIT, unit);
        bundle.putInt(KEY_DURATION_ID, durationId);
        bundle.putInt(KEY_DURATION_ID, durationId);
        bundle.putString(KEY_GOOGLE_PRODUCT_ID, googleProductId);
        return bundle;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle arguments = getArguments();
        // getArguments must return a bundle, so this fragment needs one made by getBundle.
        mMonth = arguments.getInt(KEY_MONTH);
        mPrice = arguments.getString(KEY_PRICE);
        googleProductId = arguments.getString(KEY_GOOGLE_PRODUCT_ID);
        mDurationId = arguments.getInt(KEY_DURATION_ID);
        mUnit = arguments.getString(KEY_UNIT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rew_profile_item, null);
        ZalteriaTextView item = (ZalteriaTextView)rootView.findViewById(R.id.item);
        ZalteriaTextView price = (ZalteriaTextView)rootView.findViewById(R.id.price);
        ZalteriaButton button = (ZalteriaButton)rootView.findViewById(R.id.purchase_button);
        mGooglePurchaseButton =
                (ZalteriaButton)rootView.findViewById(R.id.google_purchase_button);
        // Example: mUnit " m " with mMonth 1 picks the singular month string. mUnit "D" or null
        // with mMonth 3 picks the plural day string.
        String unit = "";
        if(!TextUtils.isEmpty(mUnit) && "M".equalsIgnoreCase(mUnit.trim())) {
            unit = mMonth == 1 ? VykeUtils.getString(R.string.COMMON_Month)
                    : VykeUtils.getString(R.string.COMMON_Months);
        } else {
            unit = mMonth == 1 ? VykeUtils.getString(R.string.COMMON_Day)
                    : VykeUtils.getString(R.string.COMMON_Days);
        }

        // For a count of 3 in months this reads as 3, the plural months string, a dash, then the
        // price text.
        item.setText(mMonth + " " + unit + " - " + mPrice);
        price.setText(mPrice);

        // One ButtonDrawable supplies the state backgrounds for both buttons, so they share a
        // color.
        ButtonDrawable buttonDrawable =
                new ButtonDrawable(mActivity,
                        mActivity.getResources().getColor(R.color.renew_profile_btn_color));

        VykeUtils.setBackgroundCompat(button, buttonDrawable.getStateDrawable());
        VykeUtils.setBackgroundCompat(mGooglePurchaseButton, buttonDrawable.getStateDrawable());
        // Kept hidden until the product query confirms that the item can be bought on Play.
        mGooglePurchaseButton.setVisibility(View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkAndDoRenew();
            }
        });
        mGooglePurchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchaseGoogleItem();
            }
        });
        return rootView;
    }

    private void checkAndDoRenew() {

        // The balance comes from the cached value in AppState and may be null if it has not been
        // loaded.
        BalanceInfo balanceInfo = AppState.getInstance().balanceInfo;

        // A missing balance is handled like a positive one and goes straight to confirmation. A
        // failing renewal is then reported through onError in doRenewProfile.
        if(balanceInfo != null) {
            // Any positive balance, however small, leads to confirmation. Zero or negative offers
            // the buy dialog instead.
            if (balanceInfo.getBalanceValue() > 0) {
                showAmountDeductionAlert();
            } else {
                DialogUtils.createStringConfirmDialog(getActivity(),
                        VykeUtils.getString(R.string.CREATE_PROFILE_InsufficientBalance),
                        VykeUtils.getString(R.string.COMMON_Buy), new CustomDialog.PositiveClickListener() {

                            @Override
                            public void onClick() {
                                // After the user picks Buy, SimpleDefaultActivity is started
                                // through its getIntent factory on the UI thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = SimpleDefaultActivity
                                                .getIntent(getActivity(), 43);
                                        getActivity().startActivity(intent);
                                    }
                                });
                            }
                        },VykeUtils.getString(R.string.COMMON_cancel), null);
            }
        } else {
            showAmountDeductionAlert();
        }
    }

    private void showAmountDeductionAlert() {
        String msg = VykeUtils.getString(R.string.PURCHASE_PROFILE_confirmation_msg);
        DialogUtils.createStringConfirmDialog(getActivity(),
                msg,
                VykeUtils.getString(R.string.COMMON_ok),
                new CustomDialog.PositiveClickListener() {
                    @Override
                    public void onClick() {
                        // Only the OK button renews. Cancel is given a null listener.
                        doRenewProfile();
                    }
                },VykeUtils.getString(R.string.COMMON_cancel), null);
    }

    private void doRenewProfile() {
        ProgressDialogHelper.showProgress(getActivity());
        Profile activeProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
        // mDurationId chooses which duration is renewed for the active profile's number.
        ZalteriaSDK.getProfileManager().renewProfile(mDurationId,
                activeProfile.getProfileNumber(), new Callbacks.VoidCallback() {
                    @Override
                    public void onSuccess() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On success the balance is refreshed, the progress dialog closed
                                // and the success action broadcast, so a listening
                                // ProfileRenewFragment finishes its activity too. Then this
                                // fragment's activity is finished.
                                VykeUtils.refreshCreditBalance();
                                ProgressDialogHelper.dismissProgress();
                                LocalBroadcastManager.getInstance(mActivity)
                                        .sendBroadcast(new Intent(ProfileRenewFragment.PROFILE_RENEW_SUCCESSFUL));
                                mActivity.finish();
                            }
                        });
                    }

                    @Override
                    public void onError(int err, String msg) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ProgressDialogHelper.dismissProgress();
                                // Every error, whatever err holds, is shown to the user as
                                // insufficient balance.
                                InviteHelper.showInsufficientBalance
                                        (mActivity);
                            }
                        });
                    }
                });
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the billing connection opened in onViewCreated. A fresh client is built if the view
        // is created again.
        billingClient.endConnection();
        purchasesUpdatedListenerHelper = null;
    }


    /**
     * Receives the results of billing flows started by purchaseGoogleItem, and any other purchase
     * updates the client reports.
     */
    public class PurchasesUpdatedListenerHelper
            implements PurchasesUpdatedListener {

        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                @Nullable List<Purchase> purchases) {

            // Code 0 is the billing OK result. Each purchase in the list is sent to server
            // verification, one after another.
            if (billingResult.getResponseCode() == 0 && purchases != null) {
                for (Purchase purchase : purchases) {
                    verifyFromServer(purchase);
                }
            } else if (billingResult.getResponseCode() == 1) {
                // Code 1 is the user-canceled result and gets its own message. All other codes
                // share the generic Play failure message.
                showAlert(VykeUtils.getString(R.string.PROFILE_failure_from_google_play_user_canceled));
            } else {
                showAlert(VykeUtils.getString(R.string.PROFILE_failure_from_google_play));
            }
        }
    }

    private void updateGooglePurchaseButton() {

        // The button is hidden first, so it appears only if this query succeeds.
        mGooglePurchaseButton.setVisibility(View.GONE);

        // Without a product id no query is made and only the balance option remains.
        if (TextUtils.isEmpty(googleProductId)) return;

        getAvailableProductFromGooglePlay();
    }


    private void getAvailableProductFromGooglePlay() {
        // Cleared so a product left from an earlier query cannot be bought while this query runs.
        skuDetail = null;
        List<String> skuList = new ArrayList<>();
        skuList.add(googleProductId);
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        // The "inapp" type asks for one-time products, which matches the later queryPurchases and
        // consume calls.
        builder.setSkusList(skuList).setType("inapp");
        billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                    List<SkuDetails> skuDetailsList) {

                Timber.d("onSkuDetailsResponse() called with: billingResult = [" + billingResult + "], skuDetailsList = [" + skuDetailsList + "]");

                // A null or empty list, as after a failed query, leaves the button hidden.
                if (skuDetailsList == null || skuDetailsList.size() <= 0) return;

                for (int i = 0; i < skuDetailsList.size(); i++) {
                    SkuDetails skuDetails = skuDetailsList.get(i);
                    // The comparison ignores case. The first match is kept, shows the button and
                    // starts the check for earlier unconsumed purchases.
                    if (skuDetails.getSku().equalsIgnoreCase(googleProductId)) {
                        skuDetail = skuDetails;
                        mGooglePurchaseButton.setVisibility(View.VISIBLE);
                        handleUnConsumedPurchase(skuDetail);
                        return;
                    }
                }
            }

        });
    }

    private void purchaseGoogleItem() {

        if (skuDetail == null) return;

        Profile activeProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
        String mProfileName = activeProfile.getProfileName();
        String mProfileCountry = activeProfile.getCountry();
        String mProfileCity = activeProfile.getCity();
        String mProfileDuration = mDurationId + "";
        BillingFlowParams flowParams = BillingFlowParams
                .newBuilder()
                .setSkuDetails(skuDetail)
                .build();

        // Opens the Play purchase screen. The purchase outcome is delivered to
        // PurchasesUpdatedListenerHelper.
        int responseCode = billingClient.launchBillingFlow(requireActivity(), flowParams).getResponseCode();
    }

    private void verifyFromServer(final Purchase purchase) {

        // The progress dialog stays up through verification. It is closed either by a failure path
        // below or in the consume callback.
        ProgressDialogHelper.showProgress(mActivity);
        Timber.d("purchase Original json%s", purchase.getOriginalJson());
        Profile activeProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
        String mProfileName = activeProfile.getProfileName();
        String mProfileCountry = activeProfile.getCountry();
        String mProfileCity = activeProfile.getCity();
        String mProfileDuration = mDurationId + "";

        // Sends the first product id, the purchase token and the package name, together with the
        // profile's name, country, city, duration id and number, for the server to check.
        InnerAPI.getVykeManager().verifyGooglePurchase(
                purchase.getSkus().get(0), purchase.getPurchaseToken(),
                purchase.getPackageName(), mProfileName, mProfileCountry, mProfileCity ,
                mProfileDuration, activeProfile.getProfileNumber(), new Callbacks.IntCallback() {
                    @Override
                    public void onError(int err, String msg) {
                        // The callback does nothing once the fragment has no activity.
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ProgressDialogHelper.dismissProgress();
                                    showAlert(VykeUtils.getString(R.string.RENEW_PROFILE_failure_from_verification));
                                }
                            });

                        }
                    }

                    @Override
                    public void onSuccess(final int result) {
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Result 0 means the purchase was verified, so it is consumed.
                                    // Any other value is shown as a verification failure.
                                    if (result == 0) {
                                        consumePurchase(purchase);
                                    } else {
                                        ProgressDialogHelper.dismissProgress();
                                        showAlert(VykeUtils.getString(R.string.RENEW_PROFILE_failure_from_verification));
                                    }
                                }
                            });
                        }
                    }
                });
    }

    private void handleGooglePlayPurchase() {
        // A new listener and client are built each time the view is created, replacing the ones
        // from the previous view.
        purchasesUpdatedListenerHelper = new PurchasesUpdatedListenerHelper();
        billingClient = BillingClient.newBuilder(requireActivity())
                .setListener(purchasesUpdatedListenerHelper)
                .enablePendingPurchases()
                .build();
        // The connection opens asynchronously, and the product query waits for a successful setup.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Marks the connection as down.
                isBillingConnected = false;
                Timber.d("onBillingServiceDisconnected() called");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                Timber.d("onBillingSetupFinished() called with: billingResult = [" + billingResult + "]");
                // Only response code 0 (OK) starts the product query. Any other result leaves the
                // Play button hidden.
                if(billingResult.getResponseCode()==0) {
                    isBillingConnected = true;
                    updateGooglePurchaseButton();
                }
            }
        });
    }

    private void showAlert(String message) {
        // Alerts use the app name as their title and close through a listener that does nothing.
        String appName = VykeUtils.getString(R.string.APP_name);

        DialogUtils.createTitledStringDialogWithListener(getActivity(),
                appName,
                message,
                new CustomDialog.PositiveClickListener() {
                    @Override
                    public void onClick() {
                        // do nothing
                    }
                });
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Billing setup starts only once the view exists, because its callbacks change
        // mGooglePurchaseButton.
        handleGooglePlayPurchase();
    }

    /**
     * Finishes purchases of this product left open earlier. A matching purchase in state 1 is
     * consumed directly if it is already acknowledged, otherwise it is verified first. The first matching
     * purchase ends the search, even when its state is not 1.
     */
    private void handleUnConsumedPurchase(SkuDetails mSkuDetails) {

        // Returns early for a null product. The one caller here always passes a matched product.
        if(mSkuDetails == null) {
            Timber.d("handleUnConsumedPurchase: We dont have product to verify");
            return;
        }

        // Reads the purchases the Play client has cached, synchronously, so no listener is needed.
        Purchase.PurchasesResult queryPurchases = billingClient.queryPurchases("inapp");

        Timber.d("handleUnConsumedPurchase:getResponseCode %s" , queryPurchases.getResponseCode());
        Timber.d("handleUnConsumedPurchase:getPurchasesList size %s" ,
                queryPurchases.getPurchasesList() != null ? queryPurchases.getPurchasesList().size() : 0);
        Timber.d("handleUnConsumedPurchase:getDebugMessage %s" , queryPurchases.getBillingResult().getDebugMessage());

        // A null list, which the logs above count as size 0, skips the search.
        if (queryPurchases.getPurchasesList() != null) {
            for(int i=0; i < queryPurchases.getPurchasesList().size(); i++){
                Purchase purchase = queryPurchases.getPurchasesList().get(i);
                Timber.d("getUnConsumedPurchase:purchase %s state is %s",purchase.toString(),purchase.getPurchaseState());
                // Only the first product id of each purchase is compared, ignoring case.
                if (mSkuDetails.getSku().equalsIgnoreCase(purchase.getSkus().get(0))) {
                    if(purchase.getPurchaseState() == 1) {
                        if (purchase.isAcknowledged()) {
                            consumePurchase(purchase);
                        } else {
                            verifyFromServer(purchase);
                        }
                    }
                    return;
                }
            }
        }
    }

    void consumePurchase(final Purchase purchase) {

        Timber.d("consumePurchase() called with: purchase = [" + purchase + "]");
        // Consumption is keyed by the purchase token. Once consumed, the one-time product can be
        // bought again.
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                // The dialog is closed whatever the result. Only response code 0 broadcasts
                // success and finishes the activity.
                ProgressDialogHelper.dismissProgress();
                if (billingResult.getResponseCode() == 0) {
                    LocalBroadcastManager.getInstance(mActivity)
                            .sendBroadcast(new Intent(ProfileRenewFragment.PROFILE_RENEW_SUCCESSFUL));
                    mActivity.finish();
                    Timber.d("onConsumeResponse() called with: billingResult = [" + billingResult + "], purchaseToken = [" + outToken + "]");
                }
            }
        };

        // Runs asynchronously, and the result arrives in the listener above.
        billingClient.consumeAsync(consumeParams, listener);

    }
}
