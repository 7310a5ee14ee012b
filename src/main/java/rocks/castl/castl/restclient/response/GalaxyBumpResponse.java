/*
 * Holds the result of a galaxy bump: a success flag, an optional error reason, the matched rock
 * entries and a uuid.
 */
package rocks.castl.castl.restclient.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Model for galaxy "bump" response.
 */

public class GalaxyBumpResponse {

    /**
     * Gson matches these constants by name by default, so the server's error strings map to
     * nomatch or ambiguous.
     */
    public enum Error {
        nomatch,
        ambiguous,
    }

    public class RockEntry {

        /**
         * No annotation, so unlike timeStamp this field is read from the key profileId by default.
         */
        public long profileId;

        @SerializedName("timestamp")
        public long timeStamp;

        public long getProfileId() { return profileId; }

        public long getTimeStamp() { return timeStamp; }

        public void setProfileId(long profileId) { this.profileId = profileId; }

        public void setTimeStamp(long timeStamp) { this.timeStamp = timeStamp; }

    }

    public Error error;
    public List<RockEntry> rocks;
    /**
     * A primitive, so it reads false when the key is missing.
     */
    public boolean success;
    public String uuid;

    public Error getError() { return error; }

    public List<RockEntry> getRocks() { return rocks; }

    public String getUuid() { return uuid; }

    public boolean isSuccess() { return success; }

    public void setError(Error error) { this.error = error; }

    public void setRocks(List<RockEntry> rocks) { this.rocks = rocks; }

    public void setSuccess(boolean success) { this.success = success; }

    public void setUuid(String uuid) { this.uuid = uuid; }

}
