/*
 * Identifies a project by a uuid, the owning profile id and a project id. Its deserializer reads
 * them in that order from a three-element JSON array.
 */
package rocks.castl.castl.model.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

public class NgoProjectConfig {

    public String uuid;
    public long profileId;
    public long projectId;

    public long getProfileId() {
        return profileId;
    }

    public long getProjectId() {
        return projectId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setProfileId(long profileId) {
        this.profileId = profileId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public static class Deserializer implements JsonDeserializer<NgoProjectConfig> {
        @Override
        public NgoProjectConfig deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) {
            JsonArray a = (JsonArray) json;

            NgoProjectConfig config = new NgoProjectConfig();
            // All three slots are required: ["u", 5, 9] gives uuid "u", profileId 5 and projectId
            // 9. A short array throws on get, and a JSON null uuid throws in getAsString.
            config.setUuid(a.get(0).getAsString());
            config.setProfileId(a.get(1).getAsLong());
            config.setProjectId(a.get(2).getAsLong());

            return config;
        }
    }
}
