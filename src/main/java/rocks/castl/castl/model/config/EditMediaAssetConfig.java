/*
 * Carries a single string identifier, which the nested Deserializer takes from the first element
 * of a JSON array.
 */
package rocks.castl.castl.model.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

public class EditMediaAssetConfig {
    private String identifier;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public static class Deserializer implements JsonDeserializer<EditMediaAssetConfig> {
        @Override
        public EditMediaAssetConfig deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) {
            // Expects [identifier], the uri of the media asset to edit.
            JsonArray array = (JsonArray) json;
            EditMediaAssetConfig config = new EditMediaAssetConfig();
            // A non-array input fails the cast, and an empty array throws on get(0). Any elements
            // after the first are ignored, and a number is accepted and turned into its text by
            // getAsString.
            config.setIdentifier(array.get(0).getAsString());
            return config;
        }
    }
}
