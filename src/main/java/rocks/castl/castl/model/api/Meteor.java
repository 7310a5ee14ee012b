package rocks.castl.castl.model.api;

import com.google.gson.annotations.SerializedName;

import rocks.castl.castl.model.api.article.Settings;

/**
 * A shooting star sent by a profile: its stars go to whoever catches it.
 */
public class Meteor extends IdentifiedApiModel {

    private UserProfile sender;

    @SerializedName("star_count")
    private long starCount;

    private Settings.Address location;

    public UserProfile getSender() {
        return sender;
    }

    public long getStarCount() {
        return starCount;
    }

    public Settings.Address getLocation() {
        return location;
    }
}
