/*
 * Search result row for a user, with friend state kept as a raw string instead of an enum;
 * toString prints the id and name separated by a space.
 */
package rocks.castl.castl.restclient.mobileapi.data

import com.google.gson.annotations.SerializedName

class SearchUser(
    val id: Int,
    val gender: String = "m",
    val name: String = "?",
    @SerializedName("profile_pic") val profilePic: String?,
    @SerializedName("friend_state") val friendState: String = "no_friends",
    @SerializedName("mutual_friend_count") val mutualFriendCount: Long = 0,
    @SerializedName("is_online") val isOnline: Boolean = false
) : Data() {

    override fun toString(): String {
        return "${id} ${name}"
    }
}
