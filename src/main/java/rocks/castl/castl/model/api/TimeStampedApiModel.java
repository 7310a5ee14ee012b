package rocks.castl.castl.model.api;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Base of the API types that the server also stamps with their creation and last update.
 */
abstract public class TimeStampedApiModel extends IdentifiedApiModel {

    @SerializedName("created_at")
    private Date createdAt;

    @SerializedName("updated_at")
    private Date updatedAt;

    @Override
    public String toString() {
        return super.toString() + ", created: " + createdAt + ", updated: " + updatedAt;
    }
}
