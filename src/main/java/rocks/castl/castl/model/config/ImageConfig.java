/*
 * Carries one url string, which only the nested Deserializer sets, since the class has no setter.
 */
package rocks.castl.castl.model.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

public class ImageConfig {
    private String url;

    public String getUrl() {
        return url;
    }

    public static class Deserializer implements JsonDeserializer<ImageConfig> {
        @Override
        public ImageConfig deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) {
            // Expects [url] of the image to load.
            JsonArray array = (JsonArray) json;
            ImageConfig config = new ImageConfig();
            // Only element 0 is read; an empty array throws, and a numeric entry becomes its text.
            config.url = array.get(0).getAsString();
            return config;
        }
    }
}
