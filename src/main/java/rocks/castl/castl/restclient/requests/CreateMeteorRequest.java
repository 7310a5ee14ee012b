/*
 * Request body for creating a meteor at a latitude/longitude position holding a given number of
 * stars.
 */
package rocks.castl.castl.restclient.requests;

import com.google.gson.annotations.SerializedName;

public class CreateMeteorRequest {

    public double lat;
    public double lng;

    /**
     * Sent as star_count; a long here, unlike the int stars field in MeteorDataRequest.
     */
    @SerializedName("star_count")
    public long starCount;

    public double getLat() { return lat; }

    public double getLng() { return lng; }

    public long getStarCount() { return starCount; }

    public void setLat(double lat) { this.lat = lat; }

    public void setLng(double lng) { this.lng = lng; }

    public void setStarCount(long starCount) { this.starCount = starCount; }

}
