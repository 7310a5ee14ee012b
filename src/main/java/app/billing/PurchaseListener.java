package app.billing;

/**
 * The composite interface providing callbacks for various purchase actions and results.
 */
public interface PurchaseListener {

    /**
     * Called when the purchase could not be registered or an error occurred.
     *
     * @param error The error object associated with this purchase error.
     */
    void onPurchaseError(int error);

    /**
     * Called when the purchase has been consumed.
     *
     * @param signedRequest The token of the consumed purchase.
     */
    void onItemConsumed(String signedRequest);

}
