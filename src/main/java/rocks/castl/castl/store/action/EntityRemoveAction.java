/*
 * Entity action that names, by id, the entities to remove from a scope, stamped with one
 * timestamp.
 */
package rocks.castl.castl.store.action;

public class EntityRemoveAction extends EntityAction {
    /**
     * Left at 0 on the Gson path when the JSON lacks it.
     */
    private long timestamp;
    private EntityRemoveActionData[] entities;

    public EntityRemoveAction() {
        this.type = Type.ENTITY_REMOVE;
    }

    public EntityRemoveActionData[] getEntities() {
        return entities;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The array is stored as passed, so any later change the caller makes to it shows through
     * getEntities.
     */
    public EntityRemoveAction(String scope, long timestamp, EntityRemoveActionData[] entities) {
        super(scope);
        this.type = Type.ENTITY_REMOVE;
        this.timestamp = timestamp;
        this.entities = entities;
    }

    public static class EntityRemoveActionData {
        private String id;

        public EntityRemoveActionData() {

        }

        public String getId() {
            return id;
        }

        public EntityRemoveActionData(String id) {
            this.id = id;
        }
    }
}
