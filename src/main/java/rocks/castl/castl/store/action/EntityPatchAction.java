/*
 * Entity action that carries partial field changes for several entities under one scope and one
 * timestamp. Each change is an id paired with a JsonObject.
 */
package rocks.castl.castl.store.action;

import com.google.gson.JsonObject;

public class EntityPatchAction extends EntityAction {
    /**
     * A single timestamp covers every entry in entities; it is 0 when parsed from JSON that lacks
     * the key.
     */
    private long timestamp;
    /**
     * Each element's data is a Gson JsonObject, so the changed fields stay a raw JSON tree rather
     * than a typed model.
     */
    private EntityPatchActionData[] entities;

    public EntityPatchAction() {
        this.type = Type.ENTITY_PATCH;
    }

    public EntityPatchActionData[] getEntities() {
        return entities;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public EntityPatchAction(String scope, long timestamp, EntityPatchActionData[] entities) {
        super(scope);
        this.type = Type.ENTITY_PATCH;
        this.timestamp = timestamp;
        this.entities = entities;
    }

    /**
     * Pairs an id with an JsonObject holding the fields to patch. Both stay null after the no-arg
     * constructor.
     */
    public static class EntityPatchActionData {
        private String id;
        private JsonObject data;

        public EntityPatchActionData() {

        }

        public JsonObject getData() {
            return data;
        }

        public String getId() {
            return id;
        }

        public EntityPatchActionData(String id, JsonObject data) {
            this.id = id;
            this.data = data;
        }
    }
}
