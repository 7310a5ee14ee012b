/*
 * Counterpart of ChatSubscribeRoomAction with the same fields and scope rule, tagged
 * CHAT_UNSUBSCRIBE_ROOM instead.
 */
package rocks.castl.castl.store.action;

public class ChatUnsubscribeRoomAction extends ChatRoomAction {

    private String webViewUuid;

    /**
     * Gson path: webViewUuid, both ids and the scope stay null until the JSON fills them.
     */
    public ChatUnsubscribeRoomAction() {
        this.type = Type.CHAT_UNSUBSCRIBE_ROOM;
    }

    public String getWebViewUuid() {
        return webViewUuid;
    }

    public ChatUnsubscribeRoomAction(String mandatorId, String roomId, String webViewUuid) {
        super(mandatorId, roomId);
        this.type = Type.CHAT_UNSUBSCRIBE_ROOM;
        this.webViewUuid = webViewUuid;
    }
}
