/*
 * Gson-mapped album record with a cover media item, a media count, a title and a free-form type
 * string, each read and written through plain accessors.
 */
package rocks.castl.castl.model.api;

import com.google.gson.annotations.SerializedName;

public class Album extends TimeStampedApiModel {
    public MediaItem cover;

    /**
     * Gson fills this from the JSON key medias_count; without the annotation it would look for
     * mediasCount, and a missing key leaves the count at zero.
     */
    @SerializedName("medias_count")
    public long mediasCount;

    public String title;
    public String type;

    public MediaItem getCover() {
        return cover;
    }

    public long getMediasCount() {
        return mediasCount;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public void setCover(MediaItem cover) {
        this.cover = cover;
    }

    public void setMediasCount(long mediasCount) {
        this.mediasCount = mediasCount;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }
}
