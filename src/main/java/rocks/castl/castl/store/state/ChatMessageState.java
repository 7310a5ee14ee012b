/*
 * Represents one chat message as a local id, a send status and a raw JSON payload. create builds a
 * new message with a draft id and NEW status, optionally carrying an attachment made by
 * createPhantomAttachment; getPhantomAction and getPhantomSession read that attachment's fields
 * back out of the payload. hasDraftId tells draft ids from other ids, and getPersistableState
 * turns PROGRESS back into NEW.
 */
package rocks.castl.castl.store.state;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import app.media.IsoDateFormatter;

public class ChatMessageState implements PersistableState<ChatMessageState> {
  /**
   * Gson writes and reads these constants as the lowercase names given in SerializedName.
   */
  public static enum Status {
    @SerializedName("new")
    NEW,
    @SerializedName("progress")
    PROGRESS,
    @SerializedName("error")
    ERROR,
    @SerializedName("done")
    DONE;
  }

  public ChatMessageState() {}

  /**
   * The payload gets its own random "_id", separate from the "draft--" id of the returned state,
   * plus the current time, the mandator and the text; a null attachment list leaves out the
   * "attachments" key, while an empty list adds an empty array.
   */
  public static ChatMessageState create(String mandator, String text, List<JsonObject> attachments) {
    var data = new JsonObject();
    data.addProperty("_id", UUID.randomUUID().toString());
    data.addProperty("ts", IsoDateFormatter.getInstance().format(new Date()));
    data.addProperty("u", mandator);
    data.addProperty("msg", text);

    if (attachments != null) {
      var attachmentArray = new JsonArray();
      for (var attachment: attachments) {
        attachmentArray.add(attachment);
      }

      data.add("attachments", attachmentArray);
    }

    return new ChatMessageState("draft--" + UUID.randomUUID().toString(), Status.NEW, data);
  }

  /**
   * Builds an attachment titled "phantom" whose fields always hold the session id and, only when
   * action is not null, an action entry; the getters below look for these exact titles.
   */
  public static JsonObject createPhantomAttachment(String sessionId, String action) {
    var attachment = new JsonObject();
    attachment.addProperty("title", "phantom");

    var fields = new JsonArray();
    {
      var prop = new JsonObject();
      prop.addProperty("short", true);
      prop.addProperty("title", "sessionId");
      prop.addProperty("value", sessionId);

      fields.add(prop);
    }

    if (action != null) {
      var prop = new JsonObject();
      prop.addProperty("short", true);
      prop.addProperty("title", "action");
      prop.addProperty("value", action);

      fields.add(prop);
    }

    attachment.add("fields", fields);

    return attachment;
  }

  public JsonObject getData() {
    return data;
  }

  public String getId() {
    return id;
  }

  /**
   * Returns the value of the first field titled "action" inside an attachment titled "phantom", or
   * null when there is none; a missing "attachments" array or any entry lacking a title or value
   * throws inside the try and also yields null.
   */
  public String getPhantomAction() {
    try {
      var attachments = getData().getAsJsonArray("attachments");
      for (var item : attachments) {
        var attachment = item.getAsJsonObject();
        var title = attachment.get("title").getAsString();

        if ("phantom".equals(title)) {
          var fields = attachment.getAsJsonArray("fields");
          for (var item2 : fields) {
            var field = item2.getAsJsonObject();
            var fieldTitle = field.get("title").getAsString();

            if ("action".equals(fieldTitle)) {
              return field.get("value").getAsString();
            }
          }
        }
      }

      return null;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Same search as getPhantomAction but for the field titled "sessionId", with the same null
   * result on absence or malformed entries.
   */
  public String getPhantomSession() {
    try {
      var attachments = getData().getAsJsonArray("attachments");
      for (var item : attachments) {
        var attachment = item.getAsJsonObject();
        var title = attachment.get("title").getAsString();

        if ("phantom".equals(title)) {
          var fields = attachment.getAsJsonArray("fields");
          for (var item2 : fields) {
            var field = item2.getAsJsonObject();
            var fieldTitle = field.get("title").getAsString();

            if ("sessionId".equals(fieldTitle)) {
              return field.get("value").getAsString();
            }
          }
        }
      }

      return null;
    } catch (Exception e) {
      return null;
    }
  }

  public Status getStatus() {
    return status;
  }

  /**
   * Relies on create's "draft--" prefix; a null id throws here.
   */
  public boolean hasDraftId() {
    return getId().startsWith("draft--");
  }

  public ChatMessageState(String id, Status status, JsonObject data) {
    this.id = id;
    this.status = status;
    this.data = data;
  }

  /**
   * Only PROGRESS changes, becoming NEW, while NEW, ERROR and DONE are kept; the id and the JSON
   * payload object are passed on without copying.
   */
  @Override
  public ChatMessageState getPersistableState() {
    // Set progress state to new.
    var status = this.status;
    if (Status.PROGRESS.equals(status)) {
      status = Status.NEW;
    }

    return new ChatMessageState(this.id, status, this.data);
  }

  private String id;
  private Status status;
  private JsonObject data;
}
