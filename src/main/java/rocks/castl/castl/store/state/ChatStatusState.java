/*
 * Describes the connection to a chat server: its URL, auth token, connected flag, the time
 * subscriptions were last updated, and subscriptions keyed by string. The persistable copy keeps
 * the URL, timestamp and each subscription's own persistable copy, but not the token or the
 * connection flag.
 */
package rocks.castl.castl.store.state;

import java.util.Date;
import java.util.HashMap;

public class ChatStatusState implements PersistableState<ChatStatusState> {
  public ChatStatusState() {
  }

  public String getAuthToken() {
    return authToken;
  }

  public Date getLastSubscriptionsUpdateTimestamp() {
    return lastSubscriptionsUpdateTimestamp;
  }

  public String getServerUrl() {
    return serverUrl;
  }

  public HashMap<String, ChatSubscriptionState> getSubscriptions() {
    return subscriptions;
  }

  public boolean isConnected() {
    return isConnected;
  }

  @Override
  public ChatStatusState getPersistableState() {
    // Each subscription returns itself as its persistable state, so only the map is new here, not
    // its values.
    var subscriptionsP = new HashMap<String, ChatSubscriptionState>(this.subscriptions.size());
    for (var entry: this.subscriptions.entrySet()) {
      subscriptionsP.put(entry.getKey(), entry.getValue().getPersistableState());
    }

    // Passing null and false means a restored status starts disconnected with no auth token; the
    // Date instance is shared rather than copied.
    return new ChatStatusState(this.serverUrl, null, false, this.lastSubscriptionsUpdateTimestamp, subscriptionsP);
  }

  public ChatStatusState(String serverUrl, String authToken, boolean isConnected, Date lastSubscriptionsUpdateTimestamp, HashMap<String, ChatSubscriptionState> subscriptions) {
    this.serverUrl = serverUrl;
    this.authToken = authToken;
    this.isConnected = isConnected;
    this.lastSubscriptionsUpdateTimestamp = lastSubscriptionsUpdateTimestamp;
    this.subscriptions = subscriptions;
  }

  private String serverUrl;
  private String authToken;
  private boolean isConnected = false;
  private Date lastSubscriptionsUpdateTimestamp;
  private HashMap<String, ChatSubscriptionState> subscriptions = new HashMap<>();
}
