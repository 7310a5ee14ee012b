/*
 * Deprecated request body pairing a member profile id with a parent profile id, both sent under
 * snake_case keys through their annotations.
 */
package rocks.castl.castl.restclient.requests;

import com.google.gson.annotations.SerializedName;

import rocks.castl.castl.model.api.ApiModel;

@Deprecated
public class GalaxyCheckMemberRequestLegacy extends ApiModel {

    @SerializedName("member_profile_id")
    public long memberProfileId;

    /**
     * Left unset, this primitive long is still written, as 0, rather than omitted.
     */
    @SerializedName("parent_profile_id")
    public long parentProfileId;

    public long getMemberProfileId() { return memberProfileId; }

    public long getParentProfileId() { return parentProfileId; }

    public void setMemberProfileId(long memberProfileId) { this.memberProfileId = memberProfileId; }

    public void setParentProfileId(long parentProfileId) { this.parentProfileId = parentProfileId; }

}
