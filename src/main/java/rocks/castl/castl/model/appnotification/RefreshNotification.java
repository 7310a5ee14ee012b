/*
 * Notification with no fields of its own beyond the base name, scope, window and timestamp.
 */
package rocks.castl.castl.model.appnotification;

public class RefreshNotification extends AppNotification {

	public static String REFRESH_NOTIFICATION_NAME = "refreshNotification";

	public RefreshNotification() {
		this.name = REFRESH_NOTIFICATION_NAME;
	}
}
