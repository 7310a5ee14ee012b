/*
 * Request body pairing a member profile id with a parent profile id, serialized by Gson under
 * snake_case keys.
 */
package rocks.castl.castl.restclient.mobileapi.request

import com.google.gson.annotations.SerializedName

class GalaxyMembersAddRequest(
        @field:SerializedName("member_profile_id") val memberProfileId: Long,
        @field:SerializedName("parent_profile_id") val parentProfileId: Long)
