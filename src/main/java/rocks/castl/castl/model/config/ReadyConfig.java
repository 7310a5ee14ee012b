/*
 * Carries an optional uuid taken from the first slot of a JSON array.
 */
package rocks.castl.castl.model.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

public class ReadyConfig {

    public String uuid;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public static class Deserializer implements JsonDeserializer<ReadyConfig> {
        @Override
        public ReadyConfig deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) {
            JsonArray a = (JsonArray) json;
            ReadyConfig rc = new ReadyConfig();
            // An empty array or a JSON null first slot yields a config with a null uuid instead of
            // an exception, so [] and [null] both succeed. A non-array input makes the cast throw.
            if (a.size() > 0 && a.get(0) != null && !a.get(0).isJsonNull()) {
                rc.setUuid(a.get(0).getAsString());
            }
            return rc;
        }
    }
}
