/*
 * Notification reporting a device motion, with its type given by the enum below.
 */
package rocks.castl.castl.model.appnotification;

public class MotionNotification extends AppNotification {

	public static String MOTION_NOTIFICATION_NAME = "motionNotification";

	public enum MotionNotificationType {
		unknown,
		bump
	}

	/**
	 * Null when the JSON has no type or an unrecognized value.
	 */
	public MotionNotificationType type;

	public MotionNotification() {
		this.name = MOTION_NOTIFICATION_NAME;
	}

	public MotionNotificationType getType() {
		return type;
	}

	public void setType(MotionNotificationType type) {
		this.type = type;
	}
}
