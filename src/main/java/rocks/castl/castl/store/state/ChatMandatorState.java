/*
 * Groups one mandator's chat status with its chat rooms keyed by string, and builds a persistable
 * copy by asking the status and every room for their own persistable copies.
 */
package rocks.castl.castl.store.state;

import java.util.HashMap;

public class ChatMandatorState implements PersistableState<ChatMandatorState> {
  public ChatMandatorState() {}

  public HashMap<String, ChatRoomState> getChats() {
    return chats;
  }

  public ChatStatusState getStatus() {
    return status;
  }

  @Override
  public ChatMandatorState getPersistableState() {
    // Sized to the current room count; keys are kept as they are while each value is replaced by
    // that room's own persistable copy.
    var chatsP = new HashMap<String, ChatRoomState>(this.chats.size());
    for (var entry: this.chats.entrySet()) {
      chatsP.put(entry.getKey(), entry.getValue().getPersistableState());
    }

    return new ChatMandatorState(status.getPersistableState(), chatsP);
  }

  public ChatMandatorState(ChatStatusState status, HashMap<String, ChatRoomState> chats) {
    this.status = status;
    this.chats = chats;
  }

  private ChatStatusState status = new ChatStatusState();
  private HashMap<String, ChatRoomState> chats = new HashMap<>();
}
