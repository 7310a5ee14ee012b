/*
 * Entity action recording that the listed entities, identified only by id, were accessed at one
 * timestamp within a scope.
 */
package rocks.castl.castl.store.action;

public class EntityAccessAction extends EntityAction {
    /**
     * Stays 0 when Gson builds the action from JSON that has no timestamp key.
     */
    private long timestamp;
    private EntityAccessActionData[] entities;

    public EntityAccessAction() {
        this.type = Type.ENTITY_ACCESS;
    }

    public EntityAccessActionData[] getEntities() {
        return entities;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public EntityAccessAction(String scope, long timestamp, EntityAccessActionData[] entities) {
        super(scope);
        this.type = Type.ENTITY_ACCESS;
        this.timestamp = timestamp;
        this.entities = entities;
    }

    /**
     * One entry for each accessed entity; only its id is carried.
     */
    public static class EntityAccessActionData {
        private String id;

        public EntityAccessActionData() {

        }

        public String getId() {
            return id;
        }

        public EntityAccessActionData(String id) {
            this.id = id;
        }
    }
}
