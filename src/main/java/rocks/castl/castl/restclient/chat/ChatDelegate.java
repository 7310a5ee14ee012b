package rocks.castl.castl.restclient.chat;

/**
 * Tells ChatConnection whether a room is on screen, so that its messages can be marked read.
 */
public interface ChatDelegate {

    boolean isChatVisible(String roomId);
}
