package com.belbelio.android.util.billing;

import com.android.billingclient.api.BillingClient;

/**
 * Outcome of a BillingHelper call, holding a Play Billing response code.
 */
public class IabResult {

    private final int response;

    IabResult(int response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return response == BillingClient.BillingResponseCode.OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
