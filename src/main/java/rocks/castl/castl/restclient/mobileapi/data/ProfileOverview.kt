/*
 * Full profile view from the API. Settings and level arrive nullable and are wrapped in non-null
 * properties with fallbacks. toString prints the id, name and type.
 */
package rocks.castl.castl.restclient.mobileapi.data

import com.google.gson.annotations.SerializedName

import rocks.castl.castl.restclient.mobileapi.data.properties.FriendState
import rocks.castl.castl.restclient.mobileapi.data.properties.ProfileType
import rocks.castl.castl.restclient.mobileapi.data.properties.Settings

class ProfileOverview(
    val id: Long,
    val type: ProfileType = ProfileType.user,
    val name: String = "",
    @SerializedName("is_online") val isOnline: Boolean = false,
    @SerializedName("profile_pic") val profilePic: String?,
    @SerializedName("main_pic") val mainPic: String?,
    @SerializedName("star_count") val starCount: Long = 0,
    @SerializedName("friend_state") val friendState: FriendState?,
    val gender: String = "m",
    @SerializedName("clan_size") val clanSize: Long = 0,
    @SerializedName("active_clan_size") val activeClanSize: Long = 0,
    @SerializedName("is_clan_chief") val isClanChief: Boolean = false,
    @SerializedName("settings") private val _settings: Settings?,
    @SerializedName("lvl") private var _level: Level?,
    @SerializedName("daily_win_redeemed") val dailyWinRedeemed: Boolean?
) : Data() {
    /**
     * Returns a new Settings built from two fixed strings whenever the JSON had no settings
     * object.
     */
    val settings: Settings
        get() = _settings ?: Settings("#bc0da5", "#f6c644")

    /**
     * Falls back to Level(0, 0, 0.0, null), whose awards getter then yields empty awards. A
     * profile without level data therefore reads 0 for level.awards.awardsTotal.
     */
    var level: Level
        get() = _level ?: Level(0, 0, 0.0, null)
        set(value) {
            // Writes the backing field, so later reads return this level instead of the fallback.
            _level = value
        }

    override fun toString(): String {
        return "${id} ${name} ${type}"
    }
}
