/*
 * Deprecated post model holding attachments, comment, share and star counts, location text with
 * coordinates, an NGO project id, a shared flag and the author profile. Every field is public and
 * also has a getter and setter, so callers may read or write either way with the same effect.
 */
package rocks.castl.castl.model.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Legacy post model.
 */
@Deprecated
public class PostLegacy extends TimeStampedApiModel {

    /**
     * Null until set; no empty list is created here.
     */
    public List<MediaItem> attachments;

    @SerializedName("comment_count")
    public long commentCount;

    /**
     * Coordinates default to 0.0 until set, which looks the same as a real point at 0, 0.
     */
    public double lat;

    public double lng;

    public String location;

    /**
     * A primitive long, so it reads 0 until set, and 0 cannot be told apart from an unset value.
     */
    @SerializedName("ngo_project_id")
    public long ngoProjectId;

    @SerializedName("share_count")
    public long shareCount;

    /**
     * Read from is_shared_post; false until set.
     */
    @SerializedName("is_shared_post")
    public boolean sharedPost;

    @SerializedName("star_count")
    public long starCount;

    @SerializedName("star_count_personal")
    public long starCountPersonal;

    public Profile user;

    public List<MediaItem> getAttachments() {
        return attachments;
    }

    public long getCommentCount() {
        return commentCount;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getLocation() {
        return location;
    }

    public long getNgoProjectId() {
        return ngoProjectId;
    }

    public long getShareCount() {
        return shareCount;
    }

    public long getStarCount() {
        return starCount;
    }

    public long getStarCountPersonal() {
        return starCountPersonal;
    }

    public Profile getUser() {
        return user;
    }

    public boolean isSharedPost() {
        return sharedPost;
    }

    public void setAttachments(List<MediaItem> attachments) {
        this.attachments = attachments;
    }

    public void setCommentCount(long commentCount) {
        this.commentCount = commentCount;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setNgoProjectId(long ngoProjectId) {
        this.ngoProjectId = ngoProjectId;
    }

    public void setShareCount(long shareCount) {
        this.shareCount = shareCount;
    }

    public void setSharedPost(boolean sharedPost) {
        this.sharedPost = sharedPost;
    }

    public void setStarCount(long starCount) {
        this.starCount = starCount;
    }

    public void setStarCountPersonal(long starCountPersonal) {
        this.starCountPersonal = starCountPersonal;
    }

    public void setUser(Profile user) {
        this.user = user;
    }

}
