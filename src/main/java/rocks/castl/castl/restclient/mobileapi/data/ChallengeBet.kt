/*
 * Models a challenge bet read from the mobile API, with snake_case JSON keys mapped by Gson
 * annotations; toString joins the id, title and hashtag with spaces.
 */
package rocks.castl.castl.restclient.mobileapi.data

import com.google.gson.annotations.SerializedName

class ChallengeBet(
    val id: Long,
    val media: Media?,
    val title: String?,
    val hashtag: String?,
    val profile: ProfileMinimal?,
    @SerializedName("star_pot") val starPot: StarPot?,
    @SerializedName("gambling_coin_value") val gamblingCoinValue: Long,
    @SerializedName("gambling_pot") val gamblingPot: GamblingPot
) : Data() {
    override fun toString(): String {
        return "${id} ${title} ${hashtag}"
    }
}
