/*
 * Models a profile level and its awards as parsed from JSON. The awards object and its latest list
 * arrive nullable in private backing fields. Public getters substitute empty values, so callers
 * never see null.
 */
package rocks.castl.castl.restclient.mobileapi.data

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class Level(
    val id: Long,
    @SerializedName("lvl") val level: Long = 0,
    val progress: Double = 0.0,
    @SerializedName("awards") private val _awards: Awards?
) : Data() {
    /**
     * Builds a fresh all-zero Awards with an empty list on each read while _awards is null. In
     * that case toString prints 0 as the award total.
     */
    val awards: Awards
        get() = _awards ?: Awards(0, 0, 0, arrayListOf())

    override fun toString(): String {
        return "Level ${id} $level $progress ${awards.awardsTotal}"
    }

    class Awards(
        @SerializedName("total_instances") val totalInstances: Long,
        @SerializedName("awards_additional") val awardsAdditional: Long,
        @SerializedName("awards_total") val awardsTotal: Long,
        @SerializedName("latest") private val _latest: List<Award>?
    ) {
        /**
         * Returns a new empty list on each read when the JSON had no latest array.
         */
        val latest: List<Award>
            get() = _latest ?: arrayListOf()
    }

    class Award(
        @SerializedName("award_id") val awardId: Long,
        val title: String?,
        val description: String?,
        val image: String?,
        @SerializedName("is_multiple") val isMultiple: Boolean,
        @SerializedName("times_given") val timesGiven: Long
    )
}
