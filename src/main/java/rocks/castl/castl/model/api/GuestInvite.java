/*
 * Pairs a guest's profile, read from the "user" key, with one of four invitation states. Invite
 * scans a list of these to answer per-profile state queries.
 */
package rocks.castl.castl.model.api;

import com.google.gson.annotations.SerializedName;

public class GuestInvite extends ApiModel {

    @SerializedName("user")
    private Profile profile;

    private GuestInviteState state;

    public Profile getProfile() {
        return profile;
    }

    public GuestInviteState getState() {
        return state;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public void setState(GuestInviteState state) {
        this.state = state;
    }

    public enum GuestInviteState {
        invited, interested, accepted, declined
    }

}
