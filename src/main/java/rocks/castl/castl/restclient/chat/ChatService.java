package rocks.castl.castl.restclient.chat;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.async.MainThreadCallback;

import rocks.castl.castl.restclient.RequestMethod;
import rocks.castl.castl.store.StoreService;
import rocks.castl.castl.store.action.ChatUpdateMessagesAction;
import rocks.castl.castl.store.state.ChatMessageState;

/**
 * Chat entry points for screens and plugins, on top of the session ChatConnection keeps.
 */
public class ChatService {
    private static ChatService instance;

    public static ChatService getInstance() {
        if (instance == null) {
            instance = new ChatService();
        }
        return instance;
    }

    /**
     * Creates or gets the direct-message room with a profile (im.create by username, the profile
     * id). The callback gets the room id, or an error when the chat is not connected.
     */
    public void createOrGetRoomIdFor(String profileId, MainThreadCallback callback) {
        final ChatConnection connection = ChatConnection.getInstance();
        if (!connection.getStoreChatStatusState().isConnected()) {
            callback.fulfill(new IllegalStateException("chat not connected"));
            return;
        }
        final Map<String, Object> parameters = new HashMap<>();
        parameters.put("username", profileId);
        connection.apiRequest("/api/v1/im.create", RequestMethod.POST, parameters, new MainThreadCallback() {
            @Override
            public void onError(Throwable throwable) {
                callback.fulfill(throwable);
            }

            @Override
            public void onSuccess(Object o) {
                final JsonObject room = ((JsonObject) o).getAsJsonObject("room");
                callback.fulfill(room.has("rid") ? room.get("rid").getAsString() : room.get("_id").getAsString());
            }
        });
    }

    /**
     * Adds a NEW draft to the room in the store; ChatConnection sends it and swaps in the server
     * copy. Nothing happens before ChatConnection.init.
     */
    public void sendMessage(String roomId, String text, List<JsonObject> attachments) {
        final ChatConnection connection = ChatConnection.getInstance();
        if (connection.getCurrentProfileId() == null) {
            return;
        }
        final ChatUpdateMessagesAction action = new ChatUpdateMessagesAction(connection.getCurrentProfileId(), roomId);
        final List<ChatMessageState> addMessages = new ArrayList<>(1);
        addMessages.add(ChatMessageState.create(connection.getChatUserId(), text, attachments));
        action.setAdd(addMessages);
        StoreService.getInstance().dispatch(action);
    }
}
