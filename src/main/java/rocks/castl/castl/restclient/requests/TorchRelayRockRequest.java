/*
 * Request body listing several profile ids together with a latitude/longitude position for a torch
 * relay rock call.
 */
package rocks.castl.castl.restclient.requests;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import rocks.castl.castl.model.api.ApiModel;

public class TorchRelayRockRequest extends ApiModel {

    /**
     * Starts as an empty list so callers can add ids without a null check; setProfileIds may
     * replace it.
     */
    @SerializedName("profile_ids")
    public List<Long> profileIds = new ArrayList<>();
    public double lat;
    public double lng;

    public double getLat() { return lat; }

    public double getLng() { return lng; }

    public List<Long> getProfileIds() { return profileIds; }

    public void setLat(double lat) { this.lat = lat; }

    public void setLng(double lng) { this.lng = lng; }

    public void setProfileIds(List<Long> profileIds) { this.profileIds = profileIds; }

}
