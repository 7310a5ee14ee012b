/*
 * Holds an invite's main and profile pictures as CachedObject values, together with a Gson
 * deserializer for them. The deserializer builds the object by hand, so an entry sent as a JSON
 * array or as null leaves that picture null instead of being parsed as a CachedObject. Only
 * present entries that are neither arrays nor null are handed back to the context.
 */
package rocks.castl.castl.model.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

public class InviteImages {

    @SerializedName("mainpic")
    private CachedObject mainPic;

    @SerializedName("profilepic")
    private CachedObject profilePic;

    public CachedObject getMainPic() {
        return mainPic;
    }

    public CachedObject getProfilePic() {
        return profilePic;
    }

    public void setMainPic(CachedObject mainPic) {
        this.mainPic = mainPic;
    }

    public void setProfilePic(CachedObject profilePic) {
        this.profilePic = profilePic;
    }

    public static class Deserializer implements JsonDeserializer<InviteImages> {

        @Override
        public InviteImages deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // When json.isJsonNull() holds, the whole result is null and getAsJsonObject() is never called.
            if (json.isJsonNull()) {
                return null;
            }

            // getAsJsonObject throws IllegalStateException when json is not an object, for example
            // a top-level array.
            JsonObject jsonObject = json.getAsJsonObject();
            InviteImages inviteImages = new InviteImages();

            // The "profilepic" entry reaches the context only when it is present and neither isJsonArray()
            // nor isJsonNull() holds. In every other case the field is set to null explicitly.
            if (jsonObject.get("profilepic") != null && !jsonObject.get("profilepic").isJsonArray() && !jsonObject.get("profilepic").isJsonNull()) {
                inviteImages.setProfilePic((CachedObject) context.deserialize(jsonObject.get("profilepic"), CachedObject.class));
            } else {
                inviteImages.setProfilePic(null);
            }

            // Follows the same rule as profilepic. Example: {"profilepic": [], "mainpic": {...}}
            // leaves profilePic null and deserializes mainPic.
            if (jsonObject.get("mainpic") != null && !jsonObject.get("mainpic").isJsonArray() && !jsonObject.get("mainpic").isJsonNull()) {
                inviteImages.setMainPic((CachedObject) context.deserialize(jsonObject.get("mainpic"), CachedObject.class));
            } else {
                inviteImages.setMainPic(null);
            }

            // Keys other than these two are ignored. The keys are read by literal name, not
            // through the field annotations, so these strings and the @SerializedName values must
            // change together.
            return inviteImages;
        }

    }

}
