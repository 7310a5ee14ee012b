/*
 * Holds a profile id and a section name, filled by its Gson deserializer from a two-element JSON
 * array instead of a keyed object.
 */
package rocks.castl.castl.model.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

public class BridgeConfig {

    public long profileId;
    public String section;

    public long getProfileId() {
        return profileId;
    }

    public String getSection() {
        return section;
    }

    public void setProfileId(long profileId) {
        this.profileId = profileId;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public static class Deserializer implements JsonDeserializer<BridgeConfig> {
        @Override
        public BridgeConfig deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) {
            // Expects the positional form [profileId, section]: [42, "posts"] gives profileId 42
            // and section "posts". A non-array input fails the cast, and a one-element array fails
            // on get(1).
            JsonArray a = (JsonArray) json;
            BridgeConfig bc = new BridgeConfig();
            bc.setProfileId(a.get(0).getAsLong());
            bc.setSection(a.get(1).getAsString());
            return bc;
        }
    }
}
