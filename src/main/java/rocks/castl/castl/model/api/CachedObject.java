/*
 * Gson-mapped record that identifies a cached object by numeric id and kind, with a type string
 * and the time of its last update.
 */
package rocks.castl.castl.model.api;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class CachedObject extends ApiModel {
    /**
     * The JSON keys are snake_case, and Gson matches the cached_object_type string against the
     * enum constant names.
     */
    @SerializedName("cached_object_id")
    private long cachedObjectId;

    @SerializedName("cached_object_type")
    private CachedObjectType cachedObjectType;

    @SerializedName("type")
    public String type;


    @SerializedName("updated_at")
    private Date updatedAt;


    public long getCachedObjectId() {
        return cachedObjectId;
    }

    public CachedObjectType getCachedObjectType() {
        return cachedObjectType;
    }

    public String getType() {
        return type;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setCachedObjectId(long cachedObjectId) {
        this.cachedObjectId = cachedObjectId;
    }

    public void setCachedObjectType(CachedObjectType cachedObjectType) {
        this.cachedObjectType = cachedObjectType;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * The constants are lowercase so they equal the JSON strings media and profile; Gson sets the
     * field to null for a string that matches neither.
     */
    public enum CachedObjectType {
        media,
        profile,
    }
}
