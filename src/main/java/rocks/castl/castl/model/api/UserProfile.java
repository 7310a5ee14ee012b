/*
 * Holds a user's profile as read from JSON by Gson. It adds names, gender, clan role and size, a
 * judge flag, friendship data and StarDouble counters to the fields of Profile. The name getters
 * build display strings from the raw fields. getFullName joins the first and last name,
 * getDisplayName chooses between full name and nickname using the nickname visibility inherited
 * from Profile, and getInitials takes the first letter of each name. The nested StarDouble holds
 * four counters parsed from the star_double object.
 */
package rocks.castl.castl.model.api;

import com.google.gson.annotations.SerializedName;

public class UserProfile extends Profile {
    public enum FriendStates {
        no_friends,
        friends,
        requested
    }
    private static final String TAG = "UserProfile";

    /**
     * Whether a user is clan chief or not.
     */
    @SerializedName("is_clan_chief")
    private boolean clanChief;

    /**
     * The size of the clan
     */
    @SerializedName("clan_size")
    private long clanSize;

    /**
     * The user's first name
     */
    @SerializedName("first_name")
    private String firstName;

    /**
     * The id of the friendship's initiator
     */
    @SerializedName("initiator_id")
    private long friendShipInitiator;

    /**
     * The state of friendship
     */
    @SerializedName("friend_state")
    private FriendStates friendShipState;

    /**
     * The user's gender
     */
    private String gender;

    /**
     * The user's last name
     */
    @SerializedName("last_name")
    private String lastName;

    /**
     * StarDouble Parameters of the user
     */
    @SerializedName("star_double")
    private StarDouble starDouble;

    /**
     * Whether a user is judge or not.
     */
    @SerializedName("is_judge")
    private boolean judge;

    /**
     * Getters
     */

    public long getClanSize() {
        return clanSize;
    }

    /**
     * Chooses a name using the inherited nickname visibility. For first name Ada, last name Lee
     * and nickname al, the nickname mode gives al, full_nickname gives Ada Lee (al), and any other
     * visibility gives Ada Lee.
     */
    @Override
    public String getDisplayName() {
        String displayName;
        switch (getNicknameVisibility()) {
            case nickname:
                // A null or empty nickname falls back to the full name, so the nickname mode never
                // returns an empty nickname.
                if (getNickName() == null || getNickName().equals("")) {
                    displayName = getFullName();
                } else {
                    displayName = getNickName();
                }
                break;
            case full_nickname:
                // With no nickname the parentheses are dropped entirely, giving just the full name
                // rather than Ada Lee ().
                displayName = getFullName() + (getNickName() == null || getNickName().equals("") ? "" :  " (" + getNickName() + ")");
                break;
            default:
                displayName = getFullName();
                break;
        }
        return displayName;
    }

    /**
     * Null becomes an empty string here, unlike getLastName, which returns the raw value.
     */
    public String getFirstName() {
        return (firstName == null) ? "" : firstName;
    }

    public long getFriendShipInitiator() {
        return friendShipInitiator;
    }

    public FriendStates getFriendShipState() {
        return friendShipState;
    }

    /**
     * One space is always inserted. A missing last name leaves a trailing space, so Ada becomes
     * "Ada ", and two missing names give a single space.
     */
    @Override
    public String getFullName() {
        return getFirstName() + " " + (lastName == null ? "" : lastName);
    }

    public String getGender() {
        return gender;
    }

    /**
     * Takes the first character of each non-empty name and upper-cases the pair. Ada and lee give
     * AL, a missing last name gives A, and two missing names give an empty string.
     */
    @Override
    public String getInitials() {
        return ((((firstName == null || firstName.length() == 0) ? "" : Character.toString(firstName.charAt(0))) + ((lastName == null || lastName.length() == 0) ? "" : Character.toString(lastName.charAt(0)))).toUpperCase());
    }

    public String getLastName() {
        return lastName;
    }

    public StarDouble getStarDouble() {
        return starDouble;
    }

    public boolean isClanChief() {
        return clanChief;
    }

    public boolean isJudge() {
        return judge;
    }

    public void setJudge(boolean judge) {
        // The value is not stored
    }

    /**
     * Setters
     */

    public void setClanChief(boolean clanChief) {
        this.clanChief = clanChief;
    }

    public void setClanSize(long clanSize) {
        this.clanSize = clanSize;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setFriendShipInitiator(long friendShipInitiator) {
        this.friendShipInitiator = friendShipInitiator;
    }

    public void setFriendShipState(FriendStates friendShipState) {
        this.friendShipState = friendShipState;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setStarDouble(StarDouble starDouble) {
        this.starDouble = starDouble;
    }

    /**
     * Other
     */

    @Override
    public String toString() {
        // Reads the raw fields, so a null name prints as the word null rather than as an empty
        // string.
        return super.toString() + String.format(", name: %s %s", firstName, lastName);
    }

    /**
     * Inner classes
     */

    public class StarDouble {
        @SerializedName("active_count")
        public long activeCount;

        @SerializedName("inactive_count")
        public long inactiveCount;

        @SerializedName("max_limit")
        public long maxLimit;

        public long limit;

        /**
         * Getters
         */

        public long getActiveCount() {
            return activeCount;
        }

        public long getInactiveCount() {
            return inactiveCount;
        }

        public long getLimit() {
            return limit;
        }

        public long getMaxLimit() {
            return maxLimit;
        }

        /**
         * Setters
         */

        public void setActiveCount(long activeCount) {
            this.activeCount = activeCount;
        }

        public void setInactiveCount(long inactiveCount) {
            this.inactiveCount = inactiveCount;
        }

        public void setLimit(long limit) {
            this.limit = limit;
        }

        public void setMaxLimit(long maxLimit) {
            this.maxLimit = maxLimit;
        }
    }
}
