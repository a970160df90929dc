// Stand-in for Google Play Billing's SkuDetails (see BillingClient): a listed product with a
// placeholder price.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    /**
     * Takes the product id, not Play's JSON.
     */
    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return "-";
    }

    public String getOriginalPrice() {
        return "-";
    }
}
