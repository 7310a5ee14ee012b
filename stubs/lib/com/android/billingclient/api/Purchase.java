// Stand-in for Play Billing 1.x (not served by the registry); see BillingClient. A test makes one
// with a token only (for BillingClient.PURCHASES), and a billing flow makes it a purchase of the
// SKU it buys; the real class is built from the store's purchase JSON.
package com.android.billingclient.api;

public class Purchase {

    private final String purchaseToken;
    private final String sku;

    public Purchase(String purchaseToken) {
        this(purchaseToken, null);
    }

    Purchase(String purchaseToken, String sku) {
        this.purchaseToken = purchaseToken;
        this.sku = sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSku() {
        return sku;
    }
}
