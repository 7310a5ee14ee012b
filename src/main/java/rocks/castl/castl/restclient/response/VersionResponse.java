/*
 * Response giving the minimum app version as a string and whether an update is forced.
 */
package rocks.castl.castl.restclient.response;

import com.google.gson.annotations.SerializedName;

public class VersionResponse {

    @SerializedName("min_version")
    public String minVersion;

    /**
     * Private but still filled by Gson, which sets fields directly; stays false when the key is
     * missing.
     */
    @SerializedName("force_update")
    private boolean forceUpdate;


    public String getMinVersion() {
        return minVersion;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public void setMinVersion(String minVersion) {
        this.minVersion = minVersion;
    }

}
