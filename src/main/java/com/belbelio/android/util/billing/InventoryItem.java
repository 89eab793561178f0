package com.belbelio.android.util.billing;

/**
 * One in-app product of an Inventory, as Google Play lists it for the user's store.
 */
public class InventoryItem {

    private final String currencyCode;

    InventoryItem(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    /**
     * ISO 4217 code of the currency the product is priced in, e.g. "EUR".
     */
    public String getCurrencyCode() {
        return currencyCode;
    }
}
