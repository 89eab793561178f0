package com.belbelio.android.ui.adapter;

import com.android.billingclient.api.SkuDetails;
import com.zalteria.sdk.android.PurchaseDetails;

/**
 * One Play product that the server also lists: Play's details (id, localised price) paired with
 * the server's entry for the same purchase id.
 */
public class GoogleProductItem {

    private final SkuDetails mSkuDetails;
    private final PurchaseDetails mPurchaseDetails;

    public GoogleProductItem(SkuDetails skuDetails, PurchaseDetails purchaseDetails) {
        mSkuDetails = skuDetails;
        mPurchaseDetails = purchaseDetails;
    }

    public SkuDetails getSkuDetails() {
        return mSkuDetails;
    }

    public PurchaseDetails getZKGoogleInAppProduct() {
        return mPurchaseDetails;
    }

    @Override
    public String toString() {
        return "GoogleProductItem{sku=" + mSkuDetails.getSku() + ", price=" + mSkuDetails.getPrice() + "}";
    }
}
