/*
 * Abstract base for chat actions that adds a mandatorId to the scope and type inherited from
 * Action.
 */
package rocks.castl.castl.store.action;

public abstract class ChatAction extends Action {
    public String mandatorId;

    public ChatAction() {

    }

    public String getMandatorId() {
        return mandatorId;
    }

    public ChatAction(String scope, String mandatorId) {
        super(scope);
        this.mandatorId = mandatorId;
    }
}
