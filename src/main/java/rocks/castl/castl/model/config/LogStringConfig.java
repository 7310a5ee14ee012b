/*
 * Pairs a uuid with a message to log, both taken by position from a two-element JSON array.
 */
package rocks.castl.castl.model.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

public class LogStringConfig {

    public String uuid;
    public String message;

    public String getMessage() {
        return message;
    }

    public String getUuid() {
        return uuid;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public static class Deserializer implements JsonDeserializer<LogStringConfig> {

        @Override
        public LogStringConfig deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) {
            // Both slots are required strings: ["u1", "hello"] gives uuid "u1" and message
            // "hello". A JSON null in either slot makes getAsString throw.
            JsonArray pa = (JsonArray) json;
            LogStringConfig lsc = new LogStringConfig();
            lsc.setUuid(pa.get(0).getAsString());
            lsc.setMessage(pa.get(1).getAsString());
            return lsc;
        }
    }
}
