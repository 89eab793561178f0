package com.belbelio.android.util.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Products returned by BillingHelper.queryInventory, by product id.
 */
public class Inventory {

    private final Map<String, InventoryItem> items = new HashMap<>();

    void addItem(String productId, InventoryItem item) {
        items.put(productId, item);
    }

    public boolean hasItem(String productId) {
        return items.containsKey(productId);
    }

    /**
     * Returns null when the product was not listed.
     */
    public InventoryItem getItem(String productId) {
        return items.get(productId);
    }
}
