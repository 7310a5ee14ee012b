package rocks.castl.castl.model.api;

import org.json.JSONObject;

import rocks.castl.castl.restclient.CastlRestClient;

/**
 * Base of the API types that carry a numeric id.
 */
abstract public class IdentifiedApiModel extends ApiModel {

    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * The model as the app's Gson writes it; null if that is not a JSON object.
     */
    public JSONObject toJSONObject() {
        return CastlRestClient.getInstance().toJSONObject(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " id: " + id;
    }
}
