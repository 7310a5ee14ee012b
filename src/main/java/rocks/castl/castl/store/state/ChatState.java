/*
 * Maps each mandator key to that mandator's chat state, and builds a persistable copy by replacing
 * every value with its own persistable copy.
 */
package rocks.castl.castl.store.state;

import java.util.HashMap;

public class ChatState implements PersistableState<ChatState> {
  public ChatState() {}

  public HashMap<String, ChatMandatorState> getByMandator() {
    return byMandator;
  }

  @Override
  public ChatState getPersistableState() {
    // A new map is built, so keys removed or added later on the live map do not affect the copy.
    var byMandatorP = new HashMap<String, ChatMandatorState>(this.byMandator.size());
    for (var entry: this.byMandator.entrySet()) {
      byMandatorP.put(entry.getKey(), entry.getValue().getPersistableState());
    }

    return new ChatState(byMandatorP);
  }

  public ChatState(HashMap<String, ChatMandatorState> byMandator) {
    this.byMandator = byMandator;
  }

  private HashMap<String, ChatMandatorState> byMandator = new HashMap<>();
}
