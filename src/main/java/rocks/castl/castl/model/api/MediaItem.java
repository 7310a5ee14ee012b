/*
 * Describes an uploaded image or video: its type, owner profile id, star counts, currencies,
 * processing state and a set of URLs for size variants. The thumbnail entry of the URL set is
 * itself a nested Urls. Video readiness is derived only from processedState. The type enum maps
 * the JSON strings image, video and unknown onto its constants.
 */
package rocks.castl.castl.model.api;

import com.google.gson.annotations.SerializedName;

public class MediaItem extends TimeStampedApiModel {

    private Currencies currencies;

    @SerializedName("processed_state")
    private String processedState;

    @SerializedName("profile_id")
    private long profileId;

    @SerializedName("star_count")
    private long starCount;

    @SerializedName("star_count_personal")
    private long starCountPersonal;

    private MediaItemType type;

    /**
     * A MediaItem made with the no-argument constructor starts with an empty Urls. getUrls is
     * non-null until setUrls stores another value, which may be null.
     */
    private Urls urls = new Urls();

    public Currencies getCurrencies() {
        return currencies;
    }

    public String getProcessedState() {
        return processedState;
    }

    public long getProfileId() {
        return profileId;
    }

    public long getStarCount() {
        return starCount;
    }

    public long getStarCountPersonal() {
        return starCountPersonal;
    }

    public MediaItemType getType() {
        return type;
    }

    public Urls getUrls() {
        return urls;
    }

    /**
     * True exactly when processedState is null; any non-null value, whatever its text, means not
     * ready. Type is not checked, so an image with no processed state also reports true.
     */
    @SuppressWarnings("ConstantConditions")
    public boolean isVideoReady() {
        return null == processedState;
    }

    public void setCurrencies(Currencies currencies) {
        this.currencies = currencies;
    }

    public void setProcessedState(String processedState) {
        this.processedState = processedState;
    }

    public void setProfileId(long profileId) {
        this.profileId = profileId;
    }

    public void setStarCount(long starCount) {
        this.starCount = starCount;
    }

    public void setStarCountPersonal(long starCountPersonal) {
        this.starCountPersonal = starCountPersonal;
    }

    public void setType(MediaItemType type) {
        this.type = type;
    }

    public void setUrls(Urls urls) {
        this.urls = urls;
    }

    @Override
    public String toString() {
        // Prints the id, then the type, then the parent string, for example 42 VIDEO <super>. A
        // null type prints as null.
        return getId() + " " + type + " " + super.toString();
    }

    public enum MediaItemType {

        @SerializedName("image")
        IMAGE,

        @SerializedName("video")
        VIDEO,

        @SerializedName("unknown")
        UNKNOWN

    }

    /**
     * An inner, non-static class; the field initializer above creates one bound to this MediaItem.
     */
    public class Urls {

        public String medium;
        public String mp4;
        public String original;
        public String square;

        /**
         * Thumbnail variants reuse the same shape, so thumbnailUrls can hold its own medium, mp4,
         * original and square values and even a further thumbnail.
         */
        @SerializedName("thumbnail")
        public Urls thumbnailUrls;

        public String getMedium() {
            return medium;
        }

        public String getMp4() {
            return mp4;
        }

        public String getOriginal() {
            return original;
        }

        public String getSquare() {
            return square;
        }

        public Urls getThumbnailUrls() {
            return thumbnailUrls;
        }

        public void setMedium(String medium) {
            this.medium = medium;
        }

        public void setMp4(String mp4) {
            this.mp4 = mp4;
        }

        public void setOriginal(String original) {
            this.original = original;
        }

        public void setSquare(String square) {
            this.square = square;
        }

        public void setThumbnailUrls(Urls thumbnailUrls) {
            this.thumbnailUrls = thumbnailUrls;
        }

    }

}
