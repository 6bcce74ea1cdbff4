package com.caltatia.android.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the store's inventory: the SKU details and purchases it reported.
 */
public class Inventory {
    final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }
}
