/*
 * Batch of message changes for one room: messages to add, messages to update, and ids of messages
 * to remove.
 */
package rocks.castl.castl.store.action;

import java.util.ArrayList;
import java.util.List;

import rocks.castl.castl.store.state.ChatMessageState;

public class ChatUpdateMessagesAction extends ChatRoomAction {
    /**
     * Initialised empty, so JSON that omits a list, or code that fills only one list, still yields
     * an empty list rather than null; the setters can still replace a list with null.
     */
    private List<ChatMessageState> add = new ArrayList<>();
    private List<ChatMessageState> update = new ArrayList<>();
    private List<String> remove = new ArrayList<>();

    public ChatUpdateMessagesAction() {
        this.type = Type.CHAT_UPDATE_MESSAGES;
    }

    public List<ChatMessageState> getAdd() {
        return add;
    }

    public List<String> getRemove() {
        return remove;
    }

    public List<ChatMessageState> getUpdate() {
        return update;
    }

    public void setAdd(List<ChatMessageState> add) {
        this.add = add;
    }

    public void setRemove(List<String> remove) {
        this.remove = remove;
    }

    public void setUpdate(List<ChatMessageState> update) {
        this.update = update;
    }

    public ChatUpdateMessagesAction(String mandatorId, String roomId) {
        super(mandatorId, roomId);
        this.type = Type.CHAT_UPDATE_MESSAGES;
    }
}
