/*
 * Holds server configuration whose clan chief block, under the JSON key clanchiefs, carries a
 * nullable child level-up count.
 */
package rocks.castl.castl.restclient.mobileapi.data

import com.google.gson.annotations.SerializedName

class Configs(
    @SerializedName("clanchiefs") val clanChiefs: ClanChiefs?
) : Data() {
    class ClanChiefs(
        @SerializedName("child_level_up_count") val childLevelUpCount: Long?
    )
}
