package com.belbelio.android.util;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.belbelio.android.util.billing.BillingHelper;
import com.belbelio.android.util.billing.Inventory;
import com.belbelio.android.util.billing.IabResult;
import com.belbelio.android.util.billing.InventoryItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Updates the default currency code from the currency reported by in-app billing.
 */
public class CurrencySync {

    private static final String TAG = "CurrencySync";

    private static long lastCheckTime;

    private BillingHelper billingHelper;

    public static final String PUBLIC_KEY = "YOUR_PLAY_LICENSE_KEY";

    public CurrencySync(final Context context) {

        billingHelper = new BillingHelper(context, PUBLIC_KEY);

        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    return;
                }

                if (billingHelper == null) return;

                // Query the inventory for the top-up SKU.
                final List<String> skuList = new ArrayList<>();

                skuList.add(AppConstants.TOPUP_PRODUCT_ID);

                try {
                    billingHelper.queryInventory(true, skuList, queryListener);
                } catch (IllegalStateException e) {
                    // Ignored if the helper is not in a usable state.
                }

            }
        });
    }

    /**
     * Field initializers run before the constructor body, so this listener is already set when
     * startSetup can call back.
     */
    BillingHelper.QueryInventoryFinishedListener queryListener = new BillingHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) return;

            if (inventory.hasItem(AppConstants.TOPUP_PRODUCT_ID)) {
                InventoryItem topUpItem = inventory.getItem(AppConstants.TOPUP_PRODUCT_ID);

                if (topUpItem != null) {
                    String currencyCode = topUpItem.getCurrencyCode();

                    if (!TextUtils.isEmpty(currencyCode)) {
                        String localCurrencyCode = AppPreferences.getInstance().getString("default_currency_code", null);
                        // A null stored code never equals currencyCode, so the first result is
                        // always saved. The comparison ignores case, and the value is stored
                        // uppercased.
                        if (!currencyCode.equalsIgnoreCase(localCurrencyCode)) {

                            VykeUtils.setDefaultCurrencyCode(currencyCode.toUpperCase());

                            // The balance is refreshed only after the new currency is saved, so it
                            // is shown in that currency.
                            VykeUtils.refreshCreditBalance();
                        }
                    }
                }
            }
        }
    };

    /**
     * lastCheckTime starts at 0 and uses time since boot. No query runs until the device has been
     * up for six minutes. The time is recorded before setup, so a failed setup still uses up the
     * window.
     */
    public static void queryInventoryThrottled (Context context) {

        long currentTime = SystemClock.elapsedRealtime();

        // Run at most once every six minutes.
        if (lastCheckTime + 6 * 60 * 1000L < currentTime) {
            lastCheckTime = currentTime;

            new CurrencySync(context);
        }
    }
}
