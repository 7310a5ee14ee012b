/*
 * Gson-mapped request body carrying a list of user ids plus two boolean flags, rock_your_buddy and
 * silent.
 */
package rocks.castl.castl.model.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FriendRequest extends ApiModel {
    /**
     * Sent and read under the key rock_your_buddy and defaults to false.
     */
    @SerializedName("rock_your_buddy")
    public boolean rockYourBuddy;

    public boolean silent;

    /**
     * The list is stored and returned as given, with no copy, so a null or empty list passes
     * through unchanged.
     */
    @SerializedName("user_ids")
    public List<Long> userIds;

    public List<Long> getUserIds() {
        return userIds;
    }

    public boolean isRockYourBuddy() {
        return rockYourBuddy;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setRockYourBuddy(boolean rockYourBuddy) {
        this.rockYourBuddy = rockYourBuddy;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }
}
