/*
 * Company variant of a profile, filled by Gson. One name field answers the display name, full name
 * and initials overrides, beside a fan flag and a fan count.
 */
package rocks.castl.castl.model.api;

import com.google.gson.annotations.SerializedName;

public class CompanyProfile extends Profile {
    /**
     * Filled from the JSON key fan_state, and it stays false when that key is missing.
     */
    @SerializedName("fan_state")
    public boolean fan;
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
     * Upper-cases the first letter of name, so "acme" yields "A"; a null or empty name yields an
     * empty string.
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
}
