/*
 * A callback reporting that a web view was destroyed, passing a URL string.
 */
package rocks.castl.castl.cordova;

public interface OnWebViewDestroyedListener {
    void onWebViewDestroyed(String url);
}
