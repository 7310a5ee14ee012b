/*
 * Holds one chat subscription as an id, its last message as any JSON element, and a raw JSON
 * object of data; it persists itself unchanged.
 */
package rocks.castl.castl.store.state;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class ChatSubscriptionState implements PersistableState<ChatSubscriptionState> {
  public ChatSubscriptionState() {
  }

  public JsonObject getData() {
    return data;
  }

  public String getId() {
    return id;
  }

  public JsonElement getLastMessage() {
    return lastMessage;
  }

  public ChatSubscriptionState(String id, JsonElement lastMessage, JsonObject data) {
    this.id = id;
    this.lastMessage = lastMessage;
    this.data = data;
  }

  /**
   * Returned as is, so the persisted tree shares this instance along with its JSON objects.
   */
  @Override
  public ChatSubscriptionState getPersistableState() {
    return this;
  }

  private String id;
  private JsonElement lastMessage;
  private JsonObject data;
}
