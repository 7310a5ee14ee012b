// Stand-in for Play Billing 1.x (not served by the registry); see BillingClient. Only tests make
// one (for BillingClient.PURCHASES); the real class is built from the store's purchase JSON.
package com.android.billingclient.api;

public class Purchase {

    private final String purchaseToken;

    public Purchase(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
