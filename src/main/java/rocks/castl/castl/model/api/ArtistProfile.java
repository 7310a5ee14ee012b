/*
 * Artist variant of a profile, filled from JSON by Gson. Its single name field backs the display
 * name, full name and initials overrides, alongside confirmed and fan flags and a fan count.
 */
package rocks.castl.castl.model.api;

import com.google.gson.annotations.SerializedName;

public class ArtistProfile extends Profile {
    /**
     * The JSON booleans confirmed_state and fan_state map onto these private fields, and an absent
     * key leaves them false.
     */
    @SerializedName("confirmed_state")
    private boolean confirmed;

    @SerializedName("fan_state")
    private boolean fan;
    private long fans;
    private String name;


    @Override
    public String getDisplayName() {
        return name;
    }

    public long getFans() {
        return fans;
    }

    @Override
    public String getFullName() {
        return name;
    }

    /**
     * Returns the upper-cased first character of name, so "zoe" gives "Z"; a null or empty name
     * returns an empty string instead of throwing on charAt.
     */
    @Override
    public String getInitials() {
        if (name == null || name.length() == 0) {
            return "";
        }
        return Character.toString(name.charAt(0)).toUpperCase();
    }

    public String getName() {
        return name;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public boolean isFan() {
        return fan;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void setFan(boolean fan) {
        this.fan = fan;
    }

    public void setFans(long fans) {
        this.fans = fans;
    }

    public void setName(String name) {
        this.name = name;
    }
}
