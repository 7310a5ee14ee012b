/*
 * Gson-mapped model that pairs a parent Profile with a carmaship_plus value kept as raw JSON.
 */
package rocks.castl.castl.model.api;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public class Galaxy extends ApiModel {

    /**
     * This is held as an untyped JsonElement, so any JSON shape is accepted and callers must
     * interpret it themselves.
     */
    @SerializedName("carmaship_plus")
    private JsonElement carmaShipPlus;

    @SerializedName("parent_profile")
    private Profile parentProfile;


    public JsonElement getCarmaShipPlus() {
        return carmaShipPlus;
    }

    public Profile getParentProfile() {
        return parentProfile;
    }

    public void setCarmaShipPlus(JsonElement carmaShipPlus) {
        this.carmaShipPlus = carmaShipPlus;
    }

    public void setParentProfile(Profile parentProfile) {
        this.parentProfile = parentProfile;
    }

    /**
     * Begins with the inherited Object.toString, since ApiModel does not override it, and then
     * appends both fields.
     */
    @Override
    public String toString() {
        return super.toString() + ", parentProfile: " + parentProfile + ", carmaShipPlus: " + carmaShipPlus;
    }
}
