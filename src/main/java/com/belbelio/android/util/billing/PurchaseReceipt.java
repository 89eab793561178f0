package com.belbelio.android.util.billing;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored Google Play purchase: the purchase data JSON Play returned, its signature, and the
 * app's consumed and verified flags for it.
 */
public class PurchaseReceipt {

    private final String receiptData;
    private final String signature;
    private final boolean consumed;
    private final boolean verified;
    private final JSONObject json;

    /**
     * Throws JSONException when the data is missing (a purchase still pending) or not JSON.
     */
    public PurchaseReceipt(String receiptData, String signature, boolean consumed, boolean verified) throws JSONException {
        if (TextUtils.isEmpty(receiptData)) {
            throw new JSONException("No purchase data");
        }
        this.json = new JSONObject(receiptData);
        this.receiptData = receiptData;
        this.signature = signature;
        this.consumed = consumed;
        this.verified = verified;
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * The stored consumed flag: true once the purchase has been consumed on Google Play.
     */
    public boolean isConsumed() {
        return consumed;
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getReceiptData() {
        return receiptData;
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }
}
