/*
 * Tracks a post's star double as nullable lists of active and inactive profile ids plus a star
 * count.
 */
package rocks.castl.castl.restclient.mobileapi.data

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class StarDouble(
    @SerializedName("active_profile_ids") val activeProfileIds: ArrayList<Long>? = null,
    @SerializedName("inactive_profile_ids") val inactiveProfileIds: ArrayList<Long>? = null,
    @SerializedName("star_count") val starCount: Long
)
