/*
 * Notification reporting whether the app is active or inactive, plus a refresh flag.
 */
package rocks.castl.castl.model.appnotification;

public class AppStateChangedNotification extends AppNotification {

	public static String APP_STATE_CHANGE_NOTIFICATION_NAME = "appStateChangeNotification";

	public enum AppState {
		active,
		inactive
	}

	/**
	 * Null when the JSON carries no state or a value Gson cannot match to a constant. refresh
	 * defaults to false.
	 */
	private AppState state;
	private boolean refresh;

	public AppStateChangedNotification() {
		this.name = APP_STATE_CHANGE_NOTIFICATION_NAME;
	}

	public AppState getState() {
		return state;
	}

	public boolean isRefresh() {
		return refresh;
	}

	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}

	public void setState(AppState state) {
		this.state = state;
	}
}
