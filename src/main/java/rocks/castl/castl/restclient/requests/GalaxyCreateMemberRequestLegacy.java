/*
 * Deprecated request body carrying the same member and parent profile ids as the check request,
 * plus a uuid string.
 */
package rocks.castl.castl.restclient.requests;

import com.google.gson.annotations.SerializedName;

import rocks.castl.castl.model.api.ApiModel;

@Deprecated
public class GalaxyCreateMemberRequestLegacy extends ApiModel {

    @SerializedName("member_profile_id")
    public long memberProfileId;

    @SerializedName("parent_profile_id")
    public long parentProfileId;

    /**
     * With no annotation this goes out under the field name uuid; if it stays null, Gson by
     * default leaves the key out.
     */
    public String uuid;

    public long getMemberProfileId() { return memberProfileId; }

    public long getParentProfileId() { return parentProfileId; }

    public String getUuid() { return uuid; }

    public void setMemberProfileId(long memberProfileId) { this.memberProfileId = memberProfileId; }

    public void setParentProfileId(long parentProfileId) { this.parentProfileId = parentProfileId; }

    public void setUuid(String uuid) { this.uuid = uuid; }

}
