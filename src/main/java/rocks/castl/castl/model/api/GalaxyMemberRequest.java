/*
 * Models a request that links a member profile to a parent profile, identified by a uuid and
 * tracked through one of four statuses.
 */
package rocks.castl.castl.model.api;

import com.google.gson.annotations.SerializedName;

public class GalaxyMemberRequest extends ApiModel {

    @SerializedName("member_profile_id")
    private long memberProfileId;

    @SerializedName("parent_profile_id")
    private long parentProfileId;

    private Status status;

    private String uuid;

    public long getMemberProfileId() {
        return memberProfileId;
    }

    public long getParentProfileId() {
        return parentProfileId;
    }

    public Status getStatus() {
        return status;
    }

    public String getUuid() {
        return uuid;
    }

    public void setMemberProfileId(long memberProfileId) {
        this.memberProfileId = memberProfileId;
    }

    public void setParentProfileId(long parentProfileId) {
        this.parentProfileId = parentProfileId;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public enum Status {
        open, accepted, refused, invalid
    }

}
