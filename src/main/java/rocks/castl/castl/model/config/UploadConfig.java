/*
 * Reads a JSON array into an upload job: a source, a target URL and optional extra string fields.
 * Index 0 is used twice, as the identifier and, parsed, as the source Uri. Index 1 is the target
 * URL. An optional object at index 2 becomes a string-to-string map.
 */
package rocks.castl.castl.model.config;

import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class UploadConfig {
    public String targetUrl;

    public String identifier;

    public Uri sourceUri;

    /**
     * Stays null unless index 2 holds a JSON object; it is not set to an empty map.
     */
    public Map<String, String> additionalData;

    public Map<String, String> getAdditionalData() {
        return additionalData;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setAdditionalData(Map<String, String> additionalData) {
        this.additionalData = additionalData;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setSourceUri(Uri sourceUri) {
        this.sourceUri = sourceUri;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public static class Deserializer implements JsonDeserializer<UploadConfig> {
        @Override
        public UploadConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonArray properties = (JsonArray) json;
            UploadConfig config = new UploadConfig();
            // the first element serves both as identifier and as source uri
            config.setIdentifier(properties.get(0).getAsString());
            // Example: ["photo-1", "target"] gives identifier "photo-1", a sourceUri parsed from
            // "photo-1", and targetUrl "target".
            config.setSourceUri(Uri.parse(properties.get(0).getAsString()));
            config.setTargetUrl(properties.get(1).getAsString());
            // The size check lets two-element arrays through without an index error; a non-object
            // third element is ignored.
            if(properties.size() > 2 && properties.get(2).isJsonObject()) {
                Map<String, String> addData = new HashMap<>();
                JsonObject addProps = properties.get(2).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : addProps.entrySet()) {
                    // Number and boolean values become their text, for example 5 becomes "5",
                    // while nested objects or arrays throw in getAsString.
                    addData.put(entry.getKey(), entry.getValue().getAsString());
                }
                config.setAdditionalData(addData);
            }
            return config;
        }
    }
}
