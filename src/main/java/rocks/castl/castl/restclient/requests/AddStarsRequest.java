/*
 * Request body that awards stars to one resource, named by its type and numeric id, with the
 * amount given as a CurrenciesStars value.
 */
package rocks.castl.castl.restclient.requests;

import com.google.gson.annotations.SerializedName;

import rocks.castl.castl.model.api.CurrenciesStars;

public class AddStarsRequest {

    /**
     * Gson writes enum constants by their names by default, so these lowercase names are the
     * values sent.
     */
    public enum ResourceType {

        post,
        media,
        comment,

    }

    public ResourceType resource;

    @SerializedName("resource_id")
    public long resourceId;

    public CurrenciesStars stars;

    public ResourceType getResource() { return resource; }

    public long getResourceId() { return resourceId; }

    public CurrenciesStars getStars() { return stars; }

    public void setResource(ResourceType resource) { this.resource = resource; }

    public void setResourceId(long resourceId) { this.resourceId = resourceId; }

    public void setStars(CurrenciesStars stars) { this.stars = stars; }

}
