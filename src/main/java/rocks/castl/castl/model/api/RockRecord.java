/*
 * Pairs a duration with the abstract Profile it belongs to, as a plain bean with public fields and
 * accessors; toString appends both to the base model's text.
 */
package rocks.castl.castl.model.api;

public class RockRecord extends ApiModel {

	public long duration;
	public Profile profile;

	public long getDuration() {
		return duration;
	}

	public Profile getProfile() {
		return profile;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}

	@Override
	public String toString() {
		return super.toString() + ", duration: " + duration + ", profile: " + profile;
	}
}
