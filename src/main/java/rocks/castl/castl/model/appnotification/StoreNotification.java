/*
 * Notification that wraps a store action as a raw JSON object.
 */
package rocks.castl.castl.model.appnotification;

import com.google.gson.JsonObject;

public class StoreNotification extends AppNotification {

	public static String STORE_NOTIFICATION_NAME = "storeNotification";

	/**
	 * Left unparsed so any action shape can pass through.
	 */
	private JsonObject action;

	public StoreNotification() {
		this.name = STORE_NOTIFICATION_NAME;
	}

	public JsonObject getAction() {
		return action;
	}

	public void setAction(JsonObject action) {
		this.action = action;
	}
}
