/*
 * Viewer settings for a plain list of media addresses, each an image url with an optional video
 * url. It is built from the urls JSON picked out by MediaViewerConfig's deserializer.
 */
package rocks.castl.castl.model.config;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MediaViewerConfigUrls extends MediaViewerConfig {

    private static String TAG = MediaViewerConfigUrls.class.getSimpleName();

    public List<MediaItemUrl> urls;

    public List<MediaItemUrl> getUrls() {
        return urls;
    }

    public void setUrls(List<MediaItemUrl> urls) {
        this.urls = urls;
    }

    /**
     * An inner, non-static class, so each instance belongs to an enclosing MediaViewerConfigUrls.
     * videoUrl maps from the JSON key "video_url".
     */
    public class MediaItemUrl {
        public String url;
        @SerializedName("video_url")
        public String videoUrl;

        public String getUrl() {
            return url;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }
    }
}
