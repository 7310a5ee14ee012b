/*
 * Tracks a list of profiles together with three profile ids: own, current and selected. Each
 * getter resolves its Profile lazily by scanning the list for the matching id and caching the hit
 * in a transient field. The id setters and init clear the matching cache, record which property
 * changed, and post a MandatorsChangedNotification on the default EventBus. That notification
 * carries this object serialized to a JSON tree by the shared Gson. setProfiles and setOwnProfile
 * change the data without posting anything, so callers that need listeners informed must follow
 * them with a broadcasting call.
 */
package rocks.castl.castl.model.app;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import app.auth.AppLogger;

import rocks.castl.castl.model.api.Profile;
import rocks.castl.castl.model.appnotification.AppNotification;
import rocks.castl.castl.model.appnotification.MandatorsChangedNotification;
import rocks.castl.castl.restclient.CastlRestClient;

public class Mandators extends AppModel {

	private static final String TAG = "Mandators";

	/**
	 * All three ids start at 0 and stay there until init or the matching setter runs.
	 */
	private long ownProfileId = 0;
	private long currentProfileId = 0;
	private long selectedProfileId = 0;

	/**
	 * Gson skips transient fields, so the broadcast JSON carries only the ids and the profile
	 * list, never these cached lookups.
	 */
	private transient Profile ownProfile;
	private transient Profile currentProfile;
	private transient Profile selectedProfile;

	/**
	 * Set by the three id setters and reset to null by setProfiles; because it is transient it is
	 * not part of the broadcast JSON.
	 */
	private transient LastChangedProperty lastChangedProperty;

	private List<Profile> profiles;

	public Mandators() {
	}

	public long getOwnProfileId() {
		return ownProfileId;
	}

	public long getCurrentProfileId() {
		return currentProfileId;
	}

	public long getSelectedProfileId() {
		return selectedProfileId;
	}

	public LastChangedProperty getLastChangedProperty() {
		return lastChangedProperty;
	}

	/**
	 * Linear scan that skips null entries; returns false when no list has been set yet.
	 */
	public boolean isMandatorOfId(long id) {
		if(profiles == null) return false;

		for(Profile profile : profiles) {
			if(profile != null && profile.getId() == id) return true;
		}

		return false;
	}

	public List<Profile> getProfiles() {
		return profiles;
	}

	/**
	 * Clearing the cached profile forces the next getCurrentProfile call to look up the new id; a
	 * notification is posted even when the id did not change.
	 */
	public void setCurrentProfileId(long id) {
		currentProfile = null;
		this.currentProfileId = id;
		lastChangedProperty = LastChangedProperty.CURRENT_PROFILE;
		broadcastNotification();
	}

	public void setOwnProfileId(long id) {
		ownProfile = null;
		this.ownProfileId = id;
		lastChangedProperty = LastChangedProperty.OWN_PROFILE;
		broadcastNotification();
	}

	public void setSelectedProfileId(long id) {
		selectedProfile = null;
		this.selectedProfileId = id;
		lastChangedProperty = LastChangedProperty.SELECTED_PROFILE;
		broadcastNotification();
	}

	/**
	 * All three ids get the same value before setProfiles runs, and setProfiles clears the caches
	 * and lastChangedProperty. Only one notification goes out, after everything is set.
	 */
	public void init(long id, List<Profile> profiles) {
		this.ownProfileId = id;
		this.currentProfileId = id;
		this.selectedProfileId = id;
		setProfiles(profiles);
		broadcastNotification();
	}

	/**
	 * Keeps the given list itself, so setOwnProfile's remove and add later modify the caller's
	 * list. Posts no notification.
	 */
	public void setProfiles(List<Profile> profiles) {
		this.profiles = profiles;
		ownProfile = null;
		currentProfile = null;
		selectedProfile = null;
		lastChangedProperty = null;
	}

	/**
	 * Puts the profile straight into the cache without a lookup and posts nothing. A null profile
	 * throws NullPointerException at getId.
	 */
	public void setOwnProfile(Profile profile) {
		ownProfile = profile;
		ownProfileId = profile.getId();
		// In a non-empty list, an entry with the same id is replaced, but a profile whose id is
		// not present is not added; only a null or empty list results in a new one-element list.
		if(profiles != null && !profiles.isEmpty()) {
			Profile profileToReplace = null;
			for(Profile listProfile : profiles) {
				if(listProfile.getId() == profile.getId()) {
					profileToReplace = listProfile;
					break;
				}
			}
			if(profileToReplace != null) {
				// Remove followed by add moves the replacement to the end of the list: [A(1),
				// B(2), C(3)] with a new B becomes [A(1), C(3), B(2)].
				profiles.remove(profileToReplace);
				profiles.add(profile);
			}
		} else {
			profiles = new ArrayList<>();
			profiles.add(profile);
		}
	}

	/**
	 * A miss is not cached, so every call rescans until a matching profile appears; the result is
	 * null when none matches.
	 */
	public Profile getOwnProfile() {
		if(ownProfile == null) {
			if(profiles != null) {
				for(Profile profile : profiles) {
					if(profile != null && profile.getId() == ownProfileId) {
						ownProfile = profile;
						break;
					}
				}
			}
		}
		return ownProfile;
	}

	public Profile getCurrentProfile() {
		if(currentProfile == null) {
			if(profiles != null) {
				for(Profile profile : profiles) {
					if(profile != null && profile.getId() == currentProfileId) {
						currentProfile = profile;
						break;
					}
				}
			}
		}
		return currentProfile;
	}

	public Profile getSelectedProfile() {
		if(selectedProfile == null) {
			if(profiles != null) {
				for(Profile profile : profiles) {
					if(profile != null && profile.getId() == selectedProfileId) {
						selectedProfile = profile;
						break;
					}
				}
			}
		}
		return selectedProfile;
	}

	/**
	 * Compares ids only, so it is also true before init, when both are still 0.
	 */
	public boolean isCurrentProfileMyProfile() {
		return currentProfileId == ownProfileId;
	}

	public enum LastChangedProperty {
		OWN_PROFILE,
		CURRENT_PROFILE,
		SELECTED_PROFILE
	}

	/**
	 * The whole object is serialized by the shared Gson at posting time, so subscribers get a
	 * snapshot of the ids and the profile list. Scope is always global.
	 */
	private void broadcastNotification() {
		AppLogger.debug(TAG, "broadcastNotification");
		MandatorsChangedNotification notification = new MandatorsChangedNotification();
		notification.setMandators(CastlRestClient.getGson().toJsonTree(this, Mandators.class));
		notification.setScope(AppNotification.Scope.global);
		EventBus.getDefault().post(notification);
	}
}
