/*
 * Compact profile embedded in posts and bets; it exposes a display name that falls back from the
 * full name to the short name.
 */
package rocks.castl.castl.restclient.mobileapi.data

import com.google.gson.annotations.SerializedName

import rocks.castl.castl.restclient.mobileapi.data.properties.ProfileType

class ProfileMinimal(
    val id: Long,
    val type: ProfileType?,
    @SerializedName("name") private val _name: String?,
    @SerializedName("short_name") private val _shortName: String?,
    @SerializedName("is_online") val isOnline: Boolean? = false,
    @SerializedName("profile_pic") val profilePic: String?,
    val gender: String? = "m",
    @SerializedName("is_clan_chief") val isClanChief: Boolean? = false,
    val lvl: Long?
) : Data() {
    /**
     * For example, a null name and a short_name of "Al" give "Al". When both are null the result
     * is an empty string, never null.
     */
    val name: String
        get() = _name ?: _shortName ?: ""

    override fun toString(): String {
        return "${id} ${name} ${type}"
    }
}
