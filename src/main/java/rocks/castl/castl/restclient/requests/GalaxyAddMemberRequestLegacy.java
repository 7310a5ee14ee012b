/*
 * Deprecated request body naming one profile to add as a member, sent under the key
 * member_profile_id.
 */
package rocks.castl.castl.restclient.requests;

import com.google.gson.annotations.SerializedName;

import rocks.castl.castl.model.api.ApiModel;

@Deprecated
public class GalaxyAddMemberRequestLegacy extends ApiModel {

    @SerializedName("member_profile_id")
    public long memberProfileId;

    public long getMemberProfileId() { return memberProfileId; }

    public void setMemberProfileId(long memberProfileId) { this.memberProfileId = memberProfileId; }

}
