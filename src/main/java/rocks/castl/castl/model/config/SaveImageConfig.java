package rocks.castl.castl.model.config;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

/**
 * Arguments of the deprecated saveImage action, which reads none of them.
 */
public class SaveImageConfig {

    public static class Deserializer implements JsonDeserializer<SaveImageConfig> {
        @Override
        public SaveImageConfig deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) {
            return new SaveImageConfig();
        }
    }
}
