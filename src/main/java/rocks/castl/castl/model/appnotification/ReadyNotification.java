package rocks.castl.castl.model.appnotification;

import org.json.JSONObject;

public class ReadyNotification extends AppNotification {

	public static String READY_NOTIFICATION_NAME = "readyNotification";

	private String entity;
	/**
	 * Parsed by Gson like the other fields.
	 */
	private JSONObject data;

	public ReadyNotification() {
		this.name = READY_NOTIFICATION_NAME;
	}

	public JSONObject getData() {
		return data;
	}

	public String getEntity() {
		return entity;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}
}
