/*
 * Base of the media viewer configs. It holds a uuid, a start index, a play flag and a seek value,
 * shared by the album, post, items and urls subclasses. Its deserializer picks the subclass from
 * whichever key is present and passes the matching JSON back to the Gson context to build it. In
 * the array form the uuid comes from the first slot and is set after the subclass is built. In the
 * object form everything comes from the object itself.
 */
package rocks.castl.castl.model.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class MediaViewerConfig {

    private String uuid;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * The deserializer below does not set these three fields. They come from the subclass parse or
     * from the setters.
     */
    private int initialIndex;
    private boolean play;
    private long seek;

    public int getInitialIndex() {
        return initialIndex;
    }

    public void setInitialIndex(int initialIndex) {
        this.initialIndex = initialIndex;
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean play) {
        this.play = play;
    }

    public long getSeek() {
        return seek;
    }

    public void setSeek(long seek) {
        this.seek = seek;
    }

    public static class Deserializer implements JsonDeserializer<MediaViewerConfig> {

        @Override
        public MediaViewerConfig deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) {
            MediaViewerConfig mvc = null;

            // Array form: [uuid, {album|post|mediaItems|urls: ...}]; otherwise a plain object picked by its keys
            if (json.isJsonArray()) {

                JsonArray pa = (JsonArray) json;


                // Keys are tested in a fixed order: album, post, mediaItems, urls. An object
                // holding both album and post therefore yields an album config. Only the value
                // under the matched key is passed on; for example, ["v1", {"post": {...}}] parses
                // the inner post object and then sets uuid "v1".
                if (pa.get(1).getAsJsonObject().get("album") != null) {
                    mvc = (MediaViewerConfigAlbum) context.deserialize(pa.get(1).getAsJsonObject().get("album"), MediaViewerConfigAlbum.class);
                    // For album and post the uuid slot is required. A JSON null there makes
                    // getAsString throw, unlike the items and urls branches.
                    mvc.setUuid(pa.get(0).getAsString());
                }
                else if (pa.get(1).getAsJsonObject().get("post") != null) {
                    mvc = (MediaViewerConfigPost) context.deserialize(pa.get(1).getAsJsonObject().get("post"), MediaViewerConfigPost.class);
                    mvc.setUuid(pa.get(0).getAsString());
                }
                else if (pa.get(1).getAsJsonObject().get("mediaItems") != null) {
                    mvc = (MediaViewerConfigItems) context.deserialize(pa.get(1).getAsJsonObject().get("mediaItems"), MediaViewerConfigItems.class);
                    // Items and urls accept a JSON null uuid and leave uuid unset.
                    if (!pa.get(0).isJsonNull()) {
                        mvc.setUuid(pa.get(0).getAsString());
                    }
                }
                else if (pa.get(1).getAsJsonObject().get("urls") != null) {
                    mvc = (MediaViewerConfigUrls) context.deserialize(pa.get(1).getAsJsonObject().get("urls"), MediaViewerConfigUrls.class);
                    if (!pa.get(0).isJsonNull()) {
                        mvc.setUuid(pa.get(0).getAsString());
                    }
                }
            }
            else {
                JsonObject object = (JsonObject) json;


                // The object form tests albumId, postId, items and urls in that order. It passes
                // the whole object, not a nested value, to the subclass parse.
                if (object.get("albumId") != null) {
                    mvc = (MediaViewerConfigAlbum) context.deserialize(object, MediaViewerConfigAlbum.class);
                }
                else if (object.get("postId") != null) {
                    mvc = (MediaViewerConfigPost) context.deserialize(object, MediaViewerConfigPost.class);
                }
                else if (object.get("items") != null) {
                    mvc = (MediaViewerConfigItems) context.deserialize(object, MediaViewerConfigItems.class);
                } else if (object.get("urls") != null) {
                    mvc = (MediaViewerConfigUrls) context.deserialize(object, MediaViewerConfigUrls.class);
                }

            }

            // Null when no known key matched in either form, so the caller gets no config rather
            // than an exception.
            return mvc;
        }

    }
}
