/*
 * Room-level update that carries optional typing-user changes and paging flags, each of which
 * stays null when not set.
 */
package rocks.castl.castl.store.action;

public class ChatRoomUpdateAction extends ChatRoomAction {
    private String addTypingUser;
    /**
     * Boxed Booleans rather than primitives, so null can stand for a flag that was never set,
     * which false could not express.
     */
    private Boolean allLoaded;
    private Boolean loadMore;
    private String removeTypingUser;

    /**
     * Gson path: the room id, the mandator id and the scope come only from the JSON, since this
     * constructor sets none of them.
     */
    public ChatRoomUpdateAction() {
        this.type = Type.CHAT_ROOM_UPDATE;
    }

    public String getAddTypingUser() {
        return addTypingUser;
    }

    public Boolean getAllLoaded() {
        return allLoaded;
    }

    public Boolean getLoadMore() {
        return loadMore;
    }

    public String getRemoveTypingUser() {
        return removeTypingUser;
    }

    public void setAddTypingUser(String addTypingUser) {
        this.addTypingUser = addTypingUser;
    }

    public void setAllLoaded(Boolean allLoaded) {
        this.allLoaded = allLoaded;
    }

    public void setLoadMore(Boolean loadMore) {
        this.loadMore = loadMore;
    }

    public void setRemoveTypingUser(String removeTypingUser) {
        this.removeTypingUser = removeTypingUser;
    }

    public ChatRoomUpdateAction(String mandatorId, String roomId) {
        super(mandatorId, roomId);
        this.type = Type.CHAT_ROOM_UPDATE;
    }
}
