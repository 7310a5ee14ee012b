/*
 * Reads a two-element JSON array into a sender UUID and a raw JSON data object. Positions are
 * fixed: index 0 is the UUID string and index 1 is the object. A JSON null at either position
 * leaves that field null.
 */
package rocks.castl.castl.model.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class UpdateMasterPageConfig {

    public JsonObject data;
    public String senderUuid;

    public JsonObject getData() {
        return data;
    }

    public String getSenderUuid() {
        return senderUuid;
    }

    public void setData(JsonObject data) {
        this.data = data;
    }

    public void setSenderUuid(String senderUuid) {
        this.senderUuid = senderUuid;
    }

    public static class Deserializer implements JsonDeserializer<UpdateMasterPageConfig> {
        @Override
        public UpdateMasterPageConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonArray arr = (JsonArray) json;
            UpdateMasterPageConfig result = new UpdateMasterPageConfig();

            // Both indexes are read, so an array shorter than two elements throws even when the
            // UUID is present.
            if(arr.get(0) != null && !arr.get(0).isJsonNull()) {
                result.setSenderUuid(arr.get(0).getAsString());
            }
            if(arr.get(1) != null && !arr.get(1).isJsonNull()) {
                // The data must be a JSON object; an array or primitive at index 1 fails this
                // cast.
                result.setData((JsonObject) arr.get(1));
            }

            return result;
        }
    }
}
