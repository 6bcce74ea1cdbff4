package com.caltatia.android.iab;

/**
 * Stand-in for a purchase the store reported.
 */
public class Purchase {
    final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
