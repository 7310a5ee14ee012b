/*
 * Abstract base that groups the entity actions and adds nothing to Action.
 */
package rocks.castl.castl.store.action;

public abstract class EntityAction extends Action {

    public EntityAction() {

    }

    public EntityAction(String scope) {
        super(scope);
    }
}
