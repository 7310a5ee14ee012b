/*
 * Entity action that carries full data for several entities under one scope and timestamp, each as
 * an id and a JsonObject. It has the same shape as EntityPatchAction but a different type tag.
 */
package rocks.castl.castl.store.action;

import com.google.gson.JsonObject;

public class EntityUpdateAction extends EntityAction {
    private long timestamp;
    private EntityUpdateActionData[] entities;

    public EntityUpdateAction() {
        this.type = Type.ENTITY_UPDATE;
    }

    public EntityUpdateActionData[] getEntities() {
        return entities;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Stores the entities array by reference and sets the type explicitly, since the scoped Action
     * constructor does not set one.
     */
    public EntityUpdateAction(String scope, long timestamp, EntityUpdateActionData[] entities) {
        super(scope);
        this.type = Type.ENTITY_UPDATE;
        this.timestamp = timestamp;
        this.entities = entities;
    }

    /**
     * Pairs an id with an JsonObject payload. Both stay null after the no-arg constructor.
     */
    public static class EntityUpdateActionData {
        private String id;
        private JsonObject data;

        public EntityUpdateActionData() {

        }

        public JsonObject getData() {
            return data;
        }

        public String getId() {
            return id;
        }

        public EntityUpdateActionData(String id, JsonObject data) {
            this.id = id;
            this.data = data;
        }
    }
}
