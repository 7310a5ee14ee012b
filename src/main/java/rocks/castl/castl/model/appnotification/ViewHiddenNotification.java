/*
 * Notification telling whether a named view is hidden.
 */
package rocks.castl.castl.model.appnotification;

public class ViewHiddenNotification extends AppNotification {

	public static String VIEW_HIDDEN_NOTIFICATION_NAME = "viewHiddenNotification";

	private String view;
	private boolean hidden;

	public ViewHiddenNotification() {
		this.name = VIEW_HIDDEN_NOTIFICATION_NAME;
	}

	public String getView() {
		return view;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setView(String view) {
		this.view = view;
	}

	@Override
	public String toString() {
		// Appends only the hidden flag to the base description; the view name is not included.
		String notificationString = super.toString();
		notificationString += " " + hidden;
		return notificationString;
	}
}
