package com.belbelio.android.util.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Products returned by BillingHelper.queryInventory, by product id.
 */
public class Inventory {

    private final Map<String, Purchase2> items = new HashMap<>();

    void addItem(String productId, Purchase2 item) {
        items.put(productId, item);
    }

    public boolean hasItem(String productId) {
        return items.containsKey(productId);
    }

    /**
     * Returns null when the product was not listed.
     */
    public Purchase2 getItem(String productId) {
        return items.get(productId);
    }
}
