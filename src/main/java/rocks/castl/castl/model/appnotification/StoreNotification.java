package rocks.castl.castl.model.appnotification;

import e.d.e.n_2;

public class StoreNotification extends AppNotification {

	public static String STORE_NOTIFICATION_NAME = "storeNotification";

	/**
	 * Unchanged from the JSON value.
	 */
	private n_2 action;

	public StoreNotification() {
		this.name = STORE_NOTIFICATION_NAME;
	}

	public n_2 getAction() {
		return action;
	}

	public void setAction(n_2 action) {
		this.action = action;
	}
}
