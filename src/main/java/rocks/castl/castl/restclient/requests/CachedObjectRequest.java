package rocks.castl.castl.restclient.requests;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The media ids whose cached objects are polled.
 */
public class CachedObjectRequest {

    @SerializedName("media_ids")
    public List<Long> mediaIds;

    public void setMediaIds(List<Long> mediaIds) { this.mediaIds = mediaIds; }

}
