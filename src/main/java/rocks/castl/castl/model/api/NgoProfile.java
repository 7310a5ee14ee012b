/*
 * A Profile whose display name and full name both come from the single name field, with fan state,
 * fan count and total stars earned added.
 */
package rocks.castl.castl.model.api;

import com.google.gson.annotations.SerializedName;

public class NgoProfile extends Profile {

    /**
     * Read from fan_state; false until set.
     */
    @SerializedName("fan_state")
    private boolean fan;

    private long fans;

    private String name;

    @SerializedName("total_stars_earned")
    private long totalStarsEarned;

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

    @Override
    public String getInitials() {
        // Returns the first char of name as a string, so "Hope" gives "H". A null or zero-length
        // name gives an empty string.
        return name == null || name.length() == 0 ? "" : Character.toString(name.charAt(0));
    }

    public long getTotalStarsEarned() {
        return totalStarsEarned;
    }

    public boolean isFan() {
        return fan;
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

    public void setTotalStarsEarned(long totalStarsEarned) {
        this.totalStarsEarned = totalStarsEarned;
    }

}
