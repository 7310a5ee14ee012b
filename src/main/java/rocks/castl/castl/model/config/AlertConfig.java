/*
 * Holds the title and message of an alert; the nested Deserializer builds one from a JSON array,
 * filling the fields through the setters.
 */
package rocks.castl.castl.model.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

public class AlertConfig {
    public String title;
    public String message;

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public static class Deserializer implements JsonDeserializer<AlertConfig> {
        @Override
        public AlertConfig deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) {
            // The layout is [title, message]; both are required, as in ConfirmConfig.
            JsonArray array = (JsonArray) json;
            AlertConfig config = new AlertConfig();
            // Elements after the second are ignored; a shorter array or a JSON null entry throws
            // instead of leaving a field empty.
            config.setTitle(array.get(0).getAsString());
            config.setMessage(array.get(1).getAsString());
            return config;
        }
    }
}
