package app.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

import app.auth.AppLogger;

import rocks.castl.castl.model.api.Product;
import rocks.castl.castl.restclient.CastlCallback;
import rocks.castl.castl.restclient.CastlRestClient;
import rocks.castl.castl.restclient.response.LegacyListResponse;

/**
 * Implements the purchase listener interface and wraps the Google Play billing client to
 * support in-app purchases.
 */
public class BillingManager implements PurchasesUpdatedListener {

    public static final String TAG = "b";

    static {
        AppLogger.enableTag(BillingManager.class.getSimpleName());
    }

    /**
     * The activity context to use to establish the billing flow with Google.
     */
    public final Activity activity;

    /**
     * The purchase listener interface to notify with success or failure events.
     */
    public final PurchaseListener listener;

    /**
     * The list of actively available products for purchase.
     */
    public final ArrayList<Product> products;

    /**
     * The Google Play store billing client.
     */
    public BillingClient billingClient;

    /**
     * The client is built and connected here. Product details are only fetched after setup reports
     * code 0.
     */
    public BillingManager(Activity activity, PurchaseListener listener) {
        AppLogger.debug(TAG, "Creating billing client.");

        this.activity = activity;
        this.listener = listener;

        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        // This instance is passed to the builder. Its onPurchasesUpdated(int, List) override below
        // handles purchase update results.
        builder.setListener(this);
        billingClient = builder.build();
        
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                AppLogger.debug(TAG, "onBillingSetupFinished " + billingResponseCode);

                // Any non-zero setup code skips the product query, and nothing here retries it.
                if (billingResponseCode != 0) {
                    return;
                }

                queryProductDetails();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged; the client is not reconnected here.
                AppLogger.debug(TAG, "onBillingServiceDisconnected");
            }
        });

        products = new ArrayList<>();
    }

    /**
     * Attempts to disconnect from the associated billing client.
     */
    public void disconnect() {
        AppLogger.debug(TAG, "disconnect");

        try {
            billingClient.endConnection();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // This is cleared even if endConnection() threw, so a pending product query sees null and stops.
        billingClient = null;
    }

    /**
     * Returns the list of products that are currently available for purchase.
     *
     * @return The products that are currently available for purchase.
     */
    public ArrayList<Product> getProducts() {
        // This returns the live list, which a later successful details query clears and refills.
        return products;
    }

    /**
     * Fetches the purchasable products from the server and queries the Google Play store for
     * their details.
     */
    public void queryProductDetails() {
        CastlRestClient.getInstance().getPurchaseProducts(new CastlCallback<LegacyListResponse<Product>>() {

            @Override
            public void onResult(LegacyListResponse<Product> productList) {
                // The server reply can arrive after disconnect(), which sets billingClient to
                // null.
                if (billingClient == null) {
                    // The billing client has been disconnected.
                    return;
                }

                List<String> skuList = new ArrayList<>();

                for (Product product : productList) {
                    skuList.add(product.getHandle());
                }

                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList);
                params.setType("inapp");

                billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {

                    // Process the result.
                    AppLogger.debug(TAG, "onSkuDetailsResponse " + billingResult);

                    if (billingResult != 0) {
                        return;
                    }

                    // The list is cleared only after a zero result, so a failed query keeps the
                    // previous products.
                    products.clear();

                    // Only products listed by the server and also returned by the store are kept,
                    // in the store's order. The first matching handle wins.
                    for (SkuDetails inAppProduct : (List<SkuDetails>) skuDetailsList) {
                        // Find the matching product definition.
                        for (Product product : productList) {
                            if (product.getHandle().equals(inAppProduct.getSku())) {
                                product.setCurrency(inAppProduct.getPriceCurrencyCode());
                                // The store value is in millionths of the currency unit, so
                                // 1990000 becomes 1.99.
                                product.setPrice(inAppProduct.getPriceAmountMicros() / 1000000.0);
                                product.setTitle(inAppProduct.getTitle());
                                product.setDescription(inAppProduct.getDescription());
                                products.add(product);
                                AppLogger.debug(TAG, "PURCHASE PRODUCT " + product.getHandle() +
                                        " " + product.getPrice() + " " + product.getCurrency());
                                break;
                            }
                        }
                    }

                });
            }

        });
    }

    /**
     * Launches the purchase flow for the given product handle. The listener is notified if the
     * flow could not be launched.
     *
     * @param handle The product handle to initiate the purchase flow for.
     */
    public void launchPurchaseFlow(String handle) {
        // This needs a connected client, since billingClient is null after disconnect(). "inapp"
        // matches the type used in the details query.
        BillingFlowParams.Builder params = BillingFlowParams.newBuilder();
        params.setSku(handle);
        params.setType("inapp");
        BillingFlowParams purchaseParams = params.build();

        // Launch the billing flow.
        int billingResponseCode = billingClient.launchBillingFlow(activity, purchaseParams);

        // Received response code for launch billing flow.
        AppLogger.debug(TAG, "purchase " + billingResponseCode);

        // Only a non-zero launch code is reported here; a successful launch produces no callback
        // from this method.
        if (billingResponseCode != 0) {
            listener.onPurchaseError(billingResponseCode);
        }
    }

    @Override // PurchasesUpdatedListener
    public void onPurchasesUpdated(int billingResponseCode, List<Purchase> purchases) {
        AppLogger.debug(TAG, "onPurchasesUpdated " + billingResponseCode);

        if (billingResponseCode != 0) {
            listener.onPurchaseError(billingResponseCode);
            return;
        }

        // Only the first purchase is consumed, and the list must hold at least one entry.
        Purchase purchase = (Purchase)purchases.get(0);
        final String token = purchase.getPurchaseToken();

        AppLogger.debug(TAG, "onPurchasesUpdated token " + token);

        billingClient.consumeAsync(token, new ConsumeResponseListener() {

            @Override
            public void onConsumeResponse(int billingResult, String purchaseToken) {
                AppLogger.debug(TAG, "onConsumeResponse " + billingResult);

                // Launch, update and consume failures all reach onPurchaseError with only the
                // code, so the listener cannot tell them apart.
                if (billingResult != 0) {
                    listener.onPurchaseError(billingResult);
                    return;
                }

                AppLogger.debug(TAG, "onConsumeResponse " + purchaseToken);

                listener.onItemConsumed(purchaseToken);
            }

        });
    }
    
}
