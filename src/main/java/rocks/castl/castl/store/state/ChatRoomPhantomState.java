/*
 * Records a phantom session for a chat room: its session id, whether it was requested or started,
 * and who initiated it; the status constants go through Gson as lowercase names.
 */
package rocks.castl.castl.store.state;

import com.google.gson.annotations.SerializedName;

public class ChatRoomPhantomState implements PersistableState<ChatRoomPhantomState> {
  public enum Status {
    @SerializedName("requested")
    REQUESTED,
    @SerializedName("started")
    STARTED;
  }

  public ChatRoomPhantomState() {
  }

  public String getInitiator() {
    return initiator;
  }

  public String getSessionId() {
    return sessionId;
  }

  public Status getStatus() {
    return status;
  }

  public ChatRoomPhantomState(String sessionId, Status status, String initiator) {
    this.sessionId = sessionId;
    this.status = status;
    this.initiator = initiator;
  }

  /**
   * Returned as is, so the persisted tree shares this very instance.
   */
  @Override
  public ChatRoomPhantomState getPersistableState() {
    return this;
  }

  private String sessionId;
  private Status status;
  private String initiator;
}
