/*
 * Room subscription request for the mandator and room passed to ChatRoomAction, tagged with a web
 * view uuid.
 */
package rocks.castl.castl.store.action;

public class ChatSubscribeRoomAction extends ChatRoomAction {

    private String webViewUuid;

    public ChatSubscribeRoomAction() {
        this.type = Type.CHAT_SUBSCRIBE_ROOM;
    }

    public String getWebViewUuid() {
        return webViewUuid;
    }

    public ChatSubscribeRoomAction(String mandatorId, String roomId, String webViewUuid) {
        super(mandatorId, roomId);
        this.type = Type.CHAT_SUBSCRIBE_ROOM;
        this.webViewUuid = webViewUuid;
    }
}
