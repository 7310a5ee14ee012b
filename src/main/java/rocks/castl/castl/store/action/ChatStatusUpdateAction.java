/*
 * Status action for one mandator's chat connection, scoped to "chats.byMandator.<id>.status". It
 * holds connection details, a timestamp, a map of added or updated subscriptions and a list of
 * removed ones. Every field is nullable and is filled through setters or from JSON.
 */
package rocks.castl.castl.store.action;

import java.util.Date;
import java.util.List;
import java.util.Map;

import rocks.castl.castl.store.state.ChatSubscriptionState;

public class ChatStatusUpdateAction extends ChatAction {
    private String authToken;
    /**
     * Boxed so that null can stand for an unknown state, separate from false; its accessors drop
     * the "is" prefix.
     */
    private Boolean isConnected;
    /**
     * How this Date is read from JSON depends on the date handling of the Gson instance that
     * deserializes it.
     */
    private Date lastSubscriptionsUpdateTimestamp;
    private List<String> removedSubscriptions;
    private String serverUrl;
    private Map<String, ChatSubscriptionState> updatedSubscriptions;

    /**
     * Gson path: mandatorId and scope are filled only if the JSON carries them.
     */
    public ChatStatusUpdateAction() {
        this.type = Type.CHAT_STATUS_UPDATE;
    }

    public String getAuthToken() {
        return authToken;
    }

    public Boolean getConnected() {
        return isConnected;
    }

    public Date getLastSubscriptionsUpdateTimestamp() {
        return lastSubscriptionsUpdateTimestamp;
    }

    public List<String> getRemovedSubscriptions() {
        return removedSubscriptions;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public Map<String, ChatSubscriptionState> getUpdatedSubscriptions() {
        return updatedSubscriptions;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setConnected(Boolean connected) {
        isConnected = connected;
    }

    public void setLastSubscriptionsUpdateTimestamp(Date lastSubscriptionsUpdateTimestamp) {
        this.lastSubscriptionsUpdateTimestamp = lastSubscriptionsUpdateTimestamp;
    }

    public void setRemovedSubscriptions(List<String> removedSubscriptions) {
        this.removedSubscriptions = removedSubscriptions;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setUpdatedSubscriptions(Map<String, ChatSubscriptionState> updatedSubscriptions) {
        this.updatedSubscriptions = updatedSubscriptions;
    }

    /**
     * Builds the scope from the id, so "m1" gives "chats.byMandator.m1.status", and sets the same
     * type that the no-arg constructor sets.
     */
    public ChatStatusUpdateAction(String mandatorId) {
        super("chats.byMandator." + mandatorId + ".status", mandatorId);
        this.type = Type.CHAT_STATUS_UPDATE;
    }
}
