/*
 * Points at a profile by id, with an optional section to open and an optional raw JSON data
 * object. The deserializer reads an array whose first slot is the id and whose optional second
 * slot is an object with section and data keys. It returns null instead of a config when the input
 * is null, the array is empty, the id slot is null, or reading the id throws
 * UnsupportedOperationException.
 */
package rocks.castl.castl.model.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class ProfileConfig {

    public long profileId;
    public JsonObject data;
    public UserProfileSection section;


    public JsonObject getData() {
        return data;
    }

    public long getProfileId() {
        return profileId;
    }

    public UserProfileSection getSection() {
        return section;
    }

    public void setData(JsonObject data) {
        this.data = data;
    }

    public void setProfileId(long profileId) {
        this.profileId = profileId;
    }

    public void setSection(UserProfileSection section) {
        this.section = section;
    }

    public static class Deserializer implements JsonDeserializer<ProfileConfig> {

        @Override
        public ProfileConfig deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) {

            if (json == null) return null;

            JsonArray array = (JsonArray) json;
            if (array.isJsonNull()) {
                return null;
            }


            // An empty array or a null first slot means no profile, so [] and [null, {...}] both
            // give null.
            if (array.size() == 0 || array.get(0) == null || array.get(0).isJsonNull()) {
                return null;
            }

            ProfileConfig ptc = new ProfileConfig();
            // Only UnsupportedOperationException is turned into null here. Other failures of
            // getAsLong, such as NumberFormatException for a non-numeric string, propagate to the
            // caller.
            try {
                ptc.setProfileId(array.get(0).getAsLong());
            }
            catch(UnsupportedOperationException ex) {
                return null;
            }


            // Optional second element holds section and data
            if (array.size() > 1) {

                // When present, the second slot must be an object. getAsJsonObject throws for
                // anything else, including JSON null.
                JsonObject c = array.get(1).getAsJsonObject();

                if (c.get("section") != null ) {
                    // Section names are matched to UserProfileSection through the context. For
                    // example, [7, {"section":"friends"}] gives profileId 7 and section friends,
                    // with data left null.
                    ptc.setSection((UserProfileSection)context.deserialize(c.get("section"), UserProfileSection.class));
                }
                if (c.get("data") != null) {
                    // Must be a JSON object; it is kept as a tree, not mapped to a type.
                    ptc.setData(c.get("data").getAsJsonObject());
                }
            }

            return ptc;
        }
    }

    /**
     * The constant names are the section strings matched when the section key is parsed.
     */
    public enum UserProfileSection {
        no_section,
        posts,
        friends,
        media,
        userinfo,
        invite_chat,
        invite_guests,
        invite_media,
        invite_info,
        artist_portfolio,
        ngo_support,
        challenges,
        stargate,
        galaxy_rewards,
        galaxy
    }
}
