/*
 * Base class for notifications exchanged as JSON. It carries a name that identifies the concrete
 * type, a scope, an optional window uuid and a creation timestamp. The nested Deserializer reads
 * the name from the first element of a JSON array and parses that element into the matching
 * subclass with the shared Gson.
 */
package rocks.castl.castl.model.appnotification;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

import rocks.castl.castl.restclient.CastlRestClient;

public class AppNotification {

	/**
	 * This name has no branch in the Deserializer, so a notification with it deserializes to null.
	 */
	public static String WEBVIEW_RENDERER_CRASHED_NOTIFICATION = "WEBVIEW_RENDERER_CRASHED_NOTIFICATION";

	/**
	 * Each subclass constructor sets this to its own constant. Gson calls the no-arg constructor,
	 * so the name is set even when the JSON omits it.
	 */
	public String name;
	/**
	 * Transient, so it is neither written to nor read from JSON and stays false after
	 * deserialization.
	 */
	public transient boolean ignoreNative = false;

	private String windowUuid;
	private Scope scope = Scope.global;
	/**
	 * Defaults to the creation time in milliseconds; a timestamp present in the JSON overwrites
	 * it.
	 */
	private long timestamp = System.currentTimeMillis();

	public enum Scope {
		global,
		parent,
		ancestors,
		target,
		/**
		 * native is a Java keyword, so the constant has another name and is mapped to "native" in
		 * JSON.
		 */
		@SerializedName("native") android_native
	}

	public String getName() {
		return this.name;
	}

	public Scope getScope() {
		return scope;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public String getWindowUuid() {
		return windowUuid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setScope(Scope scope) {
		this.scope = scope;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setWindowUuid(String windowUuid) {
		this.windowUuid = windowUuid;
	}

	@Override
	public String toString() {
		return super.toString() + " " + this.getName() + " " + this.getWindowUuid() + " " + this.getScope();
	}

	/**
	 * Expects a JsonArray whose first element is an object. Any other shape throws, and elements
	 * after the first are ignored.
	 */
	public static class Deserializer implements JsonDeserializer<AppNotification> {
		@Override
		public AppNotification deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			JsonArray array = (JsonArray) json;

			JsonElement standardNameElement = array.get(0).getAsJsonObject().get("name");
			String notificationName = null;
			if (standardNameElement != null) {
				notificationName = array.get(0).getAsJsonObject().get("name").getAsString();
			}

			AppNotification notification = null;
			// Equality is tested on the constant, so a missing name, which is null, matches no
			// branch. Unknown names also fall through, and null is returned; a plain
			// AppNotification is never produced.
			if (ProfileChangedNotification.PROFILE_CHANGED_NOTIFICATION_NAME.equals(notificationName)) {
				// Parsing into the concrete class lets Gson fill that subclass's own fields.
				notification = CastlRestClient.getGson().fromJson(array.get(0), ProfileChangedNotification.class);
			} else if (RefreshNotification.REFRESH_NOTIFICATION_NAME.equals(notificationName)) {
				notification = CastlRestClient.getGson().fromJson(array.get(0), RefreshNotification.class);
			} else if (AppStateChangedNotification.APP_STATE_CHANGE_NOTIFICATION_NAME.equals(notificationName)) {
				notification = CastlRestClient.getGson().fromJson(array.get(0), AppStateChangedNotification.class);
			} else if (ActionNotification.ACTION_NOTIFICATION_NAME.equals(notificationName)) {
				notification = CastlRestClient.getGson().fromJson(array.get(0), ActionNotification.class);
			} else if (EditNotification.EDIT_NOTIFICATION_NAME.equals(notificationName)) {
				notification = CastlRestClient.getGson().fromJson(array.get(0), EditNotification.class);
			} else if (ReadyNotification.READY_NOTIFICATION_NAME.equals(notificationName)) {
				notification = CastlRestClient.getGson().fromJson(array.get(0), ReadyNotification.class);
			} else if (StoreNotification.STORE_NOTIFICATION_NAME.equals(notificationName)) {
				notification = CastlRestClient.getGson().fromJson(array.get(0), StoreNotification.class);
			} else if (MediaDeletedNotification.MEDIA_DELETED_NOTIFICATION.equals(notificationName)) {
				notification = CastlRestClient.getGson().fromJson(array.get(0), MediaDeletedNotification.class);
			} else if (MediaDeleteRequestNotification.MEDIA_DELETE_REQUEST_NOTIFICATION.equals(notificationName)) {
				notification = CastlRestClient.getGson().fromJson(array.get(0), MediaDeleteRequestNotification.class);
			} else if (MandatorsChangedNotification.MANDATORS_CHANGED_NOTIFICATON_NAME.equals(notificationName)) {
				notification = CastlRestClient.getGson().fromJson(array.get(0), MandatorsChangedNotification.class);
			} else if (MotionNotification.MOTION_NOTIFICATION_NAME.equals(notificationName)) {
				notification = CastlRestClient.getGson().fromJson(array.get(0), MotionNotification.class);
			} else if (ViewHiddenNotification.VIEW_HIDDEN_NOTIFICATION_NAME.equals(notificationName)) {
				notification = CastlRestClient.getGson().fromJson(array.get(0), ViewHiddenNotification.class);
			}

			return notification;
		}
	}
}
