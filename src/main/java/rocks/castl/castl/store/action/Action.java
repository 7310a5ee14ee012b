/*
 * Defines the base action, which carries a type tag and a dotted scope string, and a Gson
 * deserializer that turns a JSON object into the matching subclass. The deserializer reads the
 * "type" string and maps it to an enum constant. It then asks the shared Gson from StoreService to
 * build that subclass, whose no-arg constructor presets the tag. Whatever it builds keeps the
 * original JSON object, so callers can read fields the subclass does not model. Input that is not
 * an object, or whose type cannot be read, yields a bare Action with null type and scope.
 */
package rocks.castl.castl.store.action;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import rocks.castl.castl.store.StoreService;

public class Action {
    /**
     * Each constant name must match the "type" string in incoming JSON exactly, since the
     * deserializer looks it up with valueOf; renaming a constant breaks parsing of that action.
     */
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
     * Transient, so Gson neither reads nor writes it; only the deserializer sets it, and it stays
     * null for actions built in code.
     */
    private transient JsonObject json;

    public Action() {

    }

    public JsonObject getJson() {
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
    public static class JsonTypeAdapter implements JsonDeserializer<Action> {
        @Override
        public Action deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) {
            if(json.isJsonObject()) {
                JsonObject jsonObject = json.getAsJsonObject();
                Action action;
                try {
                    // A missing "type" key makes get return null and getAsString throw, and an
                    // unknown name makes valueOf throw; both end in the catch below.
                    Type actionType = Type.valueOf(jsonObject.get("type").getAsString());
                    switch(actionType) {
                        case STORE_RESET:
                            action = StoreService.getGson().fromJson(json, StoreResetAction.class);
                            break;
                        case ENTITY_FETCH:
                            action = StoreService.getGson().fromJson(json, EntityFetchAction.class);
                            break;
                        case ENTITY_ACCESS:
                            action = StoreService.getGson().fromJson(json, EntityAccessAction.class);
                            break;
                        case ENTITY_UPDATE:
                            action = StoreService.getGson().fromJson(json, EntityUpdateAction.class);
                            break;
                        case ENTITY_PATCH:
                            action = StoreService.getGson().fromJson(json, EntityPatchAction.class);
                            break;
                        case ENTITY_REMOVE:
                            action = StoreService.getGson().fromJson(json, EntityRemoveAction.class);
                            break;
                        case CHAT_STATUS_UPDATE:
                            action = StoreService.getGson().fromJson(json, ChatStatusUpdateAction.class);
                            break;
                        case CHAT_SUBSCRIBE_ROOM:
                            action = StoreService.getGson().fromJson(json, ChatSubscribeRoomAction.class);
                            break;
                        case CHAT_UNSUBSCRIBE_ROOM:
                            action = StoreService.getGson().fromJson(json, ChatUnsubscribeRoomAction.class);
                            break;
                        case CHAT_UPDATE_MESSAGES:
                            action = StoreService.getGson().fromJson(json, ChatUpdateMessagesAction.class);
                            break;
                        case CHAT_ROOM_UPDATE:
                            action = StoreService.getGson().fromJson(json, ChatRoomUpdateAction.class);
                            break;
                        case BADGE_COUNT_UPDATE:
                            action = StoreService.getGson().fromJson(json, BadgeCountUpdateAction.class);
                            break;
                        default:
                            action = new Action();
                    }
                } catch(Exception e) {
                    action = new Action();
                }
                // Set after the try so the raw object is also attached on the fallback path.
                action.json = jsonObject;
                return action;
            }
            // Non-object input, such as an array or a primitive, gets an empty Action with no JSON
            // attached.
            return new Action();
        }
    }
}
