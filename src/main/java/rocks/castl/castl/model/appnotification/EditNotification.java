/*
 * Notification that an entity was created, updated or deleted. It carries the entity string and
 * raw JSON data and context for the receiver to interpret.
 */
package rocks.castl.castl.model.appnotification;

import com.google.gson.JsonElement;

public class EditNotification extends AppNotification {

	public static String EDIT_NOTIFICATION_NAME = "editNotification";

	public enum EditNotificationAction {
		any,
		created,
		updated,
		deleted
	}

	/**
	 * Gson leaves this null when the JSON value is absent or names no constant of the enum.
	 */
	private EditNotificationAction action;
	private String entity;
	/**
	 * Kept as untyped JSON, so the shape depends on the entity.
	 */
	private JsonElement data;
	private JsonElement context;

	public EditNotification() {
		this.name = EDIT_NOTIFICATION_NAME;
	}

	public EditNotificationAction getAction() {
		return action;
	}

	public JsonElement getContext() {
		return context;
	}

	public JsonElement getData() {
		return data;
	}

	public String getEntity() {
		return entity;
	}

	public void setAction(EditNotificationAction action) {
		this.action = action;
	}

	public void setContext(JsonElement context) {
		this.context = context;
	}

	public void setData(JsonElement data) {
		this.data = data;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

}
