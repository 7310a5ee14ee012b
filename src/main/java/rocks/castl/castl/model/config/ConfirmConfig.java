/*
 * Carries the texts of a confirmation prompt: a title, a message and two button labels. Its
 * deserializer builds it from a positional JSON array whose third element is an object holding the
 * button texts.
 */
package rocks.castl.castl.model.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class ConfirmConfig {
    public String title;
    public String message;
    public String confirmText;
    public String cancelText;

    public String getCancelText() {
        return cancelText;
    }

    public String getConfirmText() {
        return confirmText;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public static class Deserializer implements JsonDeserializer<ConfirmConfig> {
        @Override
        public ConfirmConfig deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) {

            JsonArray array = (JsonArray) json;
            // The third slot must be an object with both keys. A missing key makes get return
            // null, so the getAsString call below throws. Example: ["Delete?", "Cannot be undone",
            // {"confirmText":"Yes","cancelText":"No"}] fills all four fields.
            JsonObject buttonsObj = (JsonObject)array.get(2);
            ConfirmConfig config = new ConfirmConfig();
            // Order is fixed: title first, then message, then the buttons object.
            config.setTitle(array.get(0).getAsString());
            config.setMessage(array.get(1).getAsString());
            config.setConfirmText(buttonsObj.get("confirmText").getAsString());
            config.setCancelText(buttonsObj.get("cancelText").getAsString());
            return config;
        }
    }
}
