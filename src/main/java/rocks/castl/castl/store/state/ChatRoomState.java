/*
 * Holds one chat room's loading flags, typing users, active subscriptions, optional phantom
 * session and message list. Its persistable copy keeps only the newest messages and resets the
 * parts tied to a live session.
 */
package rocks.castl.castl.store.state;

import java.util.ArrayList;

public class ChatRoomState implements PersistableState<ChatRoomState> {
  public ChatRoomState() {
  }

  public ArrayList<String> getActiveSubscriptions() {
    return activeSubscriptions;
  }

  public ArrayList<ChatMessageState> getMessages() {
    return messages;
  }

  public ChatRoomPhantomState getPhantomState() {
    return phantomState;
  }

  public ArrayList<String> getTypingUsers() {
    return typingUsers;
  }

  public boolean isAllLoaded() {
    return allLoaded;
  }

  public boolean isLoadMore() {
    return loadMore;
  }

  @Override
  public ChatRoomState getPersistableState() {
    var all = this.messages;
    // Capacity is capped at 200, the same limit as the slice below.
    var messages = new ArrayList<ChatMessageState>(Math.min(all.size(), 200));
    // Takes the last 200 messages: with 250 messages this is subList(50, 250); with 30 it is
    // subList(0, 30), keeping all of them.
    for (var message: all.subList(Math.max(all.size() - 200, 0), all.size())) {
      messages.add(message.getPersistableState());
    }

    // loadMore becomes false and typing users and active subscriptions become empty lists, while
    // allLoaded is kept and a null phantom state stays null.
    return new ChatRoomState(false, this.allLoaded, new ArrayList<>(), new ArrayList<>(), this.phantomState != null ? this.phantomState.getPersistableState() : null, messages);
  }

  public ChatRoomState(boolean loadMore, boolean allLoaded, ArrayList<String> typingUsers, ArrayList<String> activeSubscriptions, ChatRoomPhantomState phantomState, ArrayList<ChatMessageState> messages) {
    this.loadMore = loadMore;
      this.allLoaded = allLoaded;
    this.typingUsers = typingUsers;
    this.activeSubscriptions = activeSubscriptions;
    this.phantomState = phantomState;
    this.messages = messages;
  }

  private boolean loadMore = false;
  private boolean allLoaded = false;
  private ArrayList<String> typingUsers = new ArrayList<>();
  private ArrayList<String> activeSubscriptions = new ArrayList<>();
  private ChatRoomPhantomState phantomState;
  private ArrayList<ChatMessageState> messages = new ArrayList<>();
}
