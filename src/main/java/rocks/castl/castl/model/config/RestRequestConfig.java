/*
 * Turns the first element of a JSON array into a request description: a URL, an optional method,
 * parameters and optional headers. The nested Deserializer fills the fields through the setters.
 * The URL must be present. Params are always set, and headers and method stay null when missing or
 * of the wrong JSON kind.
 */
package rocks.castl.castl.model.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class RestRequestConfig {
    public String url;
    public String method;
    public JsonObject params;
    public JsonObject headers;

    public static class Deserializer implements JsonDeserializer<RestRequestConfig> {
        @Override
        public RestRequestConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // Only element 0 is read. A non-array input fails the cast, and an empty array fails
            // on get(0).
            JsonObject properties = ((JsonArray) json).get(0).getAsJsonObject();
            RestRequestConfig config = new RestRequestConfig();
            // A missing "url" key makes get return null, so this line throws instead of leaving
            // url null.
            config.setUrl(properties.get("url").getAsString());
            // A method given as an object or array is ignored, and method stays null.
            if(properties.has("method") && properties.get("method").isJsonPrimitive())
                config.setMethod(properties.get("method").getAsString());
            // "data" is accepted as a fallback key for the request parameters
            if(properties.has("params") && properties.get("params").isJsonObject())
                config.setParams(properties.getAsJsonObject("params"));
            else if (properties.has("data") && properties.get("data").isJsonObject()) {
                config.setParams(properties.getAsJsonObject("data"));
            } else {
                // Params are never null after deserializing; with neither key present they become
                // an empty object.
                config.setParams(new JsonObject());
            }
            // Unlike params, headers have no default and remain null when absent.
            if(properties.has("headers") && properties.get("headers").isJsonObject())
                config.setHeaders(properties.getAsJsonObject("headers"));
            return config;
        }
    }

    public JsonObject getHeaders() {
        return headers;
    }

    public String getMethod() {
        return method;
    }

    public JsonObject getParams() {
        return params;
    }

    public String getUrl() {
        return url;
    }

    public void setHeaders(JsonObject headers) {
        this.headers = headers;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setParams(JsonObject params) {
        this.params = params;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
