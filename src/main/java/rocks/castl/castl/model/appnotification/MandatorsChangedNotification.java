/*
 * Notification posted by Mandators carrying its Gson tree, which holds the three profile ids and
 * the profile list but none of its transient fields.
 */
package rocks.castl.castl.model.appnotification;

import com.google.gson.JsonElement;

public class MandatorsChangedNotification extends AppNotification {

	public static String MANDATORS_CHANGED_NOTIFICATON_NAME = "mandatorsChangedNotification";

	/**
	 * Raw JSON tree; receivers parse it back into whatever type they need.
	 */
	private JsonElement mandators;

	public MandatorsChangedNotification() {
		this.name = MANDATORS_CHANGED_NOTIFICATON_NAME;
	}

	public JsonElement getMandators() {
		return mandators;
	}

	public void setMandators(JsonElement mandators) {
		this.mandators = mandators;
	}
}
