/*
 * Notification that an entity is ready, carrying the entity string and a JSON object payload.
 */
package rocks.castl.castl.model.appnotification;

import com.google.gson.JsonObject;

public class ReadyNotification extends AppNotification {

	public static String READY_NOTIFICATION_NAME = "readyNotification";

	private String entity;
	/**
	 * Typed as a JSON object, so the payload is expected to be an object rather than an array or a
	 * primitive.
	 */
	private JsonObject data;

	public ReadyNotification() {
		this.name = READY_NOTIFICATION_NAME;
	}

	public JsonObject getData() {
		return data;
	}

	public String getEntity() {
		return entity;
	}

	public void setData(JsonObject data) {
		this.data = data;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}
}
