/*
 * Abstract chat action bound to one room, which derives its scope from both ids: mandator "m1" and
 * room "r7" give "chats.byMandator.m1.chats.r7".
 */
package rocks.castl.castl.store.action;

public abstract class ChatRoomAction extends ChatAction {
    public String roomId;

    public ChatRoomAction() {

    }

    public String getRoomId() {
        return roomId;
    }

    public ChatRoomAction(String mandatorId, String roomId) {
        super("chats.byMandator." + mandatorId + ".chats." + roomId, mandatorId);
        this.roomId = roomId;
    }
}
