/*
 * Models a feed post from the API, with nested media, currencies, an optional nested Post and
 * typed references.
 */
package rocks.castl.castl.restclient.mobileapi.data

import com.google.gson.annotations.SerializedName

import rocks.castl.castl.model.api.Currencies

import java.util.ArrayList
import java.util.Date

import kotlin.jvm.Transient

open class Post(
    val id: Long,
    val text: String,
    val location: String?,
    @SerializedName("privacy_id") val privacyId: Int,
    @SerializedName("ngo_project_id") val ngoProjectId: Int? = null,
    val media: ArrayList<Media>? = null,
    val url: Url? = null,
    val profile: ProfileMinimal?,
    @SerializedName("created_at") val createdAt: Date,
    val currencies: Currencies,
    @SerializedName("comment_count") val commentCount: Long,
    @SerializedName("reference_post") val referencePost: Post?,
    @SerializedName("star_double") val starDouble: StarDouble?,
    @SerializedName("best_donator") val bestDonor: ProfileMinimal?,
    @SerializedName("best_donation") val bestDonation: Long,
    val references: ArrayList<Reference>,
    @Transient var referencedProfiles: List<ProfileMinimal>? = null,
    @Transient var challengeBet: ChallengeBet? = null
) : Data()
