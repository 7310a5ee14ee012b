package app.auth;

/**
 * Model a simple callback without parameters or result.
 */
public interface VoidCallback {
    /**
     * It takes nothing and returns nothing, so any outcome must be carried outside the call.
     */
    void callback();
}
