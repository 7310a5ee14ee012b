// Stand-in for the Play Billing 1.x client (com.android.billingclient:billing 1.x), which the
// registry does not serve (only 4.0.0+, which dropped this int-result-code API). There is no Play
// Store behind it, so it never charges: setup finishes OK, details come only for SkuDetails put in
// SKU_DETAILS (none by default), and a purchase flow ends as USER_CANCELED with no purchase unless
// a test puts purchases in PURCHASES, which the flow then hands back as purchases of the SKU it was
// launched for; consuming any other token answers ITEM_NOT_OWNED.
// Callbacks arrive on the main thread, as with the real client.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /** Test hook: the details the store "knows"; empty, so no product is offered. */
    public static final List<SkuDetails> SKU_DETAILS = new ArrayList<>();

    /**
     * Test hook: the purchases a billing flow hands back, which the flow makes purchases of the SKU
     * it buys; empty, so every flow is cancelled.
     */
    public static final List<Purchase> PURCHASES = new ArrayList<>();

    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void endConnection() {
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : SKU_DETAILS) {
            if (params.getSkusList().contains(details.getSku())) {
                found.add(details);
            }
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(BillingResponse.OK, found));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        PURCHASES.replaceAll(purchase -> new Purchase(purchase.getPurchaseToken(), params.getSku()));
        List<Purchase> purchases = new ArrayList<>(PURCHASES);
        if (purchases.isEmpty()) {
            handler.post(() -> listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
        } else {
            handler.post(() -> listener.onPurchasesUpdated(BillingResponse.OK, purchases));
        }
        return BillingResponse.OK;
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        int code = BillingResponse.ITEM_NOT_OWNED;
        for (Purchase purchase : PURCHASES) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                code = BillingResponse.OK;
            }
        }
        int result = code;
        handler.post(() -> consumeListener.onConsumeResponse(result, purchaseToken));
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
