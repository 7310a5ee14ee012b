package rocks.castl.castl.store.action;

import e.d.e.j_2;
import e.d.e.k_2;
import e.d.e.l_2;
import e.d.e.n_2;

import rocks.castl.castl.store.StoreService;

/**
 * Base for every store action. Subclasses set type in each constructor, while a plain Action
 * leaves type and scope null.
 */
public class Action {
    public enum Type {
        STORE_RESET,
        ENTITY_FETCH,
        ENTITY_ACCESS,
        ENTITY_UPDATE,
        ENTITY_PATCH,
        ENTITY_REMOVE,
        CHAT_STATUS_UPDATE,
        CHAT_SUBSCRIBE_ROOM,
        CHAT_UNSUBSCRIBE_ROOM,
        CHAT_UPDATE_MESSAGES,
        CHAT_ROOM_UPDATE,
        BADGE_COUNT_UPDATE;
    }

    public Type type;

    private String scope;

    /**
     * Set only by JsonTypeAdapter, to the object the action was read from. It stays null for
     * actions built in code.
     */
    private transient n_2 json;

    public Action() {

    }

    public n_2 getJson() {
        return this.json;
    }

    public String getScope() {
        return this.scope;
    }

    public Type getType() {
        return this.type;
    }

    public Action(String scope) {
        this.scope = scope;
    }

    // Picks the concrete action class from the "type" field of the JSON object
    public static class JsonTypeAdapter implements k_2<Action> {
        /**
         * Never returns null. Gives a plain Action when json fails C(), when reading or matching
         * "type" throws, or when the subclass read throws.
         */
        @Override
        public Action deserialize(l_2 json, java.lang.reflect.Type typeOfT, j_2 context) {
            if(json.C()) {
                n_2 jsonObject = json.n();
                Action action;
                try {
                    // Type.valueOf throws IllegalArgumentException for a name that is no constant.
                    // The catch below turns that into a plain Action.
                    Type actionType = Type.valueOf(jsonObject.M("type").x());
                    switch(actionType) {
                        case STORE_RESET:
                            action = StoreService.getGson().g(json, StoreResetAction.class);
                            break;
                        case ENTITY_FETCH:
                            action = StoreService.getGson().g(json, EntityFetchAction.class);
                            break;
                        case ENTITY_ACCESS:
                            action = StoreService.getGson().g(json, EntityAccessAction.class);
                            break;
                        case ENTITY_UPDATE:
                            action = StoreService.getGson().g(json, EntityUpdateAction.class);
                            break;
                        case ENTITY_PATCH:
                            action = StoreService.getGson().g(json, EntityPatchAction.class);
                            break;
                        case ENTITY_REMOVE:
                            action = StoreService.getGson().g(json, EntityRemoveAction.class);
                            break;
                        case CHAT_STATUS_UPDATE:
                            action = StoreService.getGson().g(json, ChatStatusUpdateAction.class);
                            break;
                        case CHAT_SUBSCRIBE_ROOM:
                            action = StoreService.getGson().g(json, ChatSubscribeRoomAction.class);
                            break;
                        case CHAT_UNSUBSCRIBE_ROOM:
                            action = StoreService.getGson().g(json, ChatUnsubscribeRoomAction.class);
                            break;
                        case CHAT_UPDATE_MESSAGES:
                            action = StoreService.getGson().g(json, ChatUpdateMessagesAction.class);
                            break;
                        case CHAT_ROOM_UPDATE:
                            action = StoreService.getGson().g(json, ChatRoomUpdateAction.class);
                            break;
                        case BADGE_COUNT_UPDATE:
                            action = StoreService.getGson().g(json, BadgeCountUpdateAction.class);
                            break;
                        // Every constant has a case above, and default keeps action definitely
                        // assigned. A Type added without a case lands here as a plain Action.
                        default:
                            action = new Action();
                    }
                } catch(Exception e) {
                    action = new Action();
                }
                // Set on the fallback path too, so callers can still read the raw object of an
                // action whose type was not recognised.
                action.json = jsonObject;
                return action;
            }
            return new Action();
        }
    }
}
