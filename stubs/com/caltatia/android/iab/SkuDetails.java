package com.caltatia.android.iab;

/**
 * Stand-in for a product's store details.
 */
public class SkuDetails {
    final String price;

    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
