/*
 * Carries a single media id to the server, sent under the JSON key media_id.
 */
package rocks.castl.castl.restclient.post;

import com.google.gson.annotations.SerializedName;

public class PostMediaId {

    @SerializedName("media_id")
    public long mediaId;

    public long getMediaId() { return mediaId; }

    public void setMediaId(long mediaId) { this.mediaId = mediaId; }

}
