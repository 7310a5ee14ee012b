/*
 * Notification that asks the native side to act, carrying a free-form action string, a target and
 * raw JSON data. getNativeAction converts the action to a known enum constant when it matches one.
 */
package rocks.castl.castl.model.appnotification;

import com.google.gson.JsonElement;

public class ActionNotification extends AppNotification {

	/**
	 * The deserializer compares incoming names with this value to choose this class.
	 */
	public static String ACTION_NOTIFICATION_NAME = "actionNotification";

	public enum NativeAction {
		openStargate,
		openGalaxy,
		openPurchaseStars,
		openAppTab,
		animateIncomingStars
	}

	private String action;
	private String target;
	private JsonElement data;

	public ActionNotification() {
		this.name = ACTION_NOTIFICATION_NAME;
	}

	public String getAction() {
		return action;
	}

	/**
	 * valueOf is case-sensitive. An unknown action is caught and yields null, and a null action
	 * yields null without any lookup.
	 */
	public NativeAction getNativeAction() {
		NativeAction nativeAction = null;
		try {
			if (action != null) nativeAction = NativeAction.valueOf(action);
		} catch(IllegalArgumentException e) { }
		return nativeAction;
	}

	public String getTarget() {
		return target;
	}

	public JsonElement getData() {
		return data;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void setData(JsonElement data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return super.toString() + " " + getAction() + " " + getTarget() + " " + getData();
	}
}
