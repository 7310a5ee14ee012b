/*
 * Entity action that reports, for each entity id, whether a fetch for it is in progress; unlike
 * the other entity actions it carries no timestamp.
 */
package rocks.castl.castl.store.action;

public class EntityFetchAction extends EntityAction {
    /**
     * Null until the JSON or the scoped constructor supplies it.
     */
    private EntityFetchActionData[] entities;

    public EntityFetchAction() {
        this.type = Type.ENTITY_FETCH;
    }

    public EntityFetchActionData[] getEntities() {
        return entities;
    }

    public EntityFetchAction(String scope, EntityFetchActionData[] entities) {
        super(scope);
        this.type = Type.ENTITY_FETCH;
        this.entities = entities;
    }

    public static class EntityFetchActionData {
        private String id;
        /**
         * Primitive, so an entry whose JSON omits the flag reads as false.
         */
        private boolean isFetching;

        public EntityFetchActionData() {

        }

        public String getId() {
            return id;
        }

        public boolean isFetching() {
            return isFetching;
        }

        public EntityFetchActionData(String id, boolean isFetching) {
            this.id = id;
            this.isFetching = isFetching;
        }
    }
}
