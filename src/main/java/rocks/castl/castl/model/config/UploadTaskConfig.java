/*
 * Carries the id of an upload task as a string, filled only by the nested Deserializer from a JSON
 * array.
 */
package rocks.castl.castl.model.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

public class UploadTaskConfig {
    private String id;

    public String getId() {
        return id;
    }

    public static class Deserializer implements JsonDeserializer<UploadTaskConfig> {
        @Override
        public UploadTaskConfig deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) {
            // Expects [id] of an upload task that the client started.
            JsonArray array = (JsonArray) json;
            UploadTaskConfig config = new UploadTaskConfig();
            // The id is kept as text even when the array holds a number, because getAsString
            // converts it; extra elements are ignored.
            config.id = array.get(0).getAsString();
            return config;
        }
    }
}
