/*
 * Notification that a profile changed. It carries the profile id, the list of changed properties,
 * and optionally the profile object and raw JSON data.
 */
package rocks.castl.castl.model.appnotification;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import rocks.castl.castl.model.api.Profile;

public class ProfileChangedNotification extends AppNotification {

	public static String PROFILE_CHANGED_NOTIFICATION_NAME = "profileChangedNotification";

	public enum ProfileChangedProperty {
		stars,
		name,
		pics,
		general,
		jobs,
		educations,
		contact,
		links,
		fans,
		friends
	}

	/**
	 * Public field without accessors, filled by Gson when present and otherwise null.
	 */
	public Profile profile;

	private long profileId;
	/**
	 * Starts as an empty list. A properties array in the JSON replaces it, and unknown property
	 * names become null entries.
	 */
	private List<ProfileChangedProperty> properties = new ArrayList<>();

	public JsonElement data;

	public ProfileChangedNotification() {
		this.name = PROFILE_CHANGED_NOTIFICATION_NAME;
	}

	public long getProfileId() {
		return profileId;
	}

	public List<ProfileChangedProperty> getProperties() {
		return properties;
	}

	public void setProfileId(long profileId) {
		this.profileId = profileId;
	}

	public void setProperties(List<ProfileChangedProperty> properties) {
		this.properties = properties;
	}
}
