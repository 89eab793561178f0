package com.belbelio.android.util.billing;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Reads in-app product details from Google Play through the Play Billing client. A helper serves
 * one setup and one inventory query: its connection is ended when setup fails or once the
 * inventory has been delivered.
 */
public class BillingHelper {

    public interface SetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    private final BillingClient billingClient;
    private boolean setupReported;

    /**
     * @param key the app's licence key, which purchase signatures are checked against
     *            (SignatureVerifier). Product details carry no signature, so this helper does not
     *            use it.
     */
    public BillingHelper(Context ctx, String key) {
        // No purchase flow is started through this helper, so purchase updates are ignored.
        billingClient = BillingClient.newBuilder(ctx.getApplicationContext())
                .setListener((billingResult, purchases) -> { })
                .enablePendingPurchases()
                .build();
    }

    /**
     * Connects to Google Play and calls the listener once: with the connection's result, or with a
     * failure if the service disconnects first. Where Play's billing service is missing the client
     * answers BILLING_UNAVAILABLE at once, on the calling thread.
     */
    public void startSetup(final SetupFinishedListener listener) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                finishSetup(listener, billingResult.getResponseCode());
            }

            @Override
            public void onBillingServiceDisconnected() {
                finishSetup(listener, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
            }
        });
    }

    private void finishSetup(SetupFinishedListener listener, int responseCode) {
        synchronized (this) {
            if (setupReported) {
                return;
            }
            setupReported = true;
        }
        IabResult result = new IabResult(responseCode);
        if (result.isFailure()) {
            billingClient.endConnection();
        }
        listener.onSetupFinished(result);
    }

    /**
     * Looks up the in-app products' details (currency included) when querySkuDetails is set; the
     * listener then gets them, on the main thread. Otherwise, or with no products, it gets an empty
     * inventory at once. On a failed lookup the inventory it gets is empty.
     *
     * @throws IllegalStateException when setup has not succeeded
     */
    public void queryInventory(boolean querySkuDetails, List<String> skus, final QueryInventoryFinishedListener listener) {
        if (!billingClient.isReady()) {
            throw new IllegalStateException("Billing setup has not succeeded");
        }
        if (!querySkuDetails || skus == null || skus.isEmpty()) {
            billingClient.endConnection();
            listener.onQueryInventoryFinished(new IabResult(BillingClient.BillingResponseCode.OK), new Inventory());
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skus)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                Inventory inventory = new Inventory();
                if (skuDetailsList != null) {
                    for (SkuDetails details : skuDetailsList) {
                        inventory.addItem(details.getSku(), new InventoryItem(details.getPriceCurrencyCode()));
                    }
                }
                billingClient.endConnection();
                listener.onQueryInventoryFinished(new IabResult(billingResult.getResponseCode()), inventory);
            }
        });
    }
}
