/*
 * Payload-free action tagged STORE_RESET, with an optional scope.
 */
package rocks.castl.castl.store.action;

public class StoreResetAction extends Action {
    public StoreResetAction() {
        this.type = Type.STORE_RESET;
    }

    public StoreResetAction(String scope) {
        super(scope);
        this.type = Type.STORE_RESET;
    }
}
