package com.caltatia.android.iab;

/**
 * Stand-in for a product's store details.
 */
public class SkuDetails {
    final String sku;
    final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
