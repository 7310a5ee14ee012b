/*
 * Wraps a single invite id, which its deserializer reads from the first element of a JSON array
 * such as [17].
 */
package rocks.castl.castl.model.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

public class InviteConfig {

    public long inviteId;

    public long getInviteId() {
        return inviteId;
    }

    public void setInviteId(long inviteId) {
        this.inviteId = inviteId;
    }

    public static class Deserializer implements JsonDeserializer<InviteConfig> {
        @Override
        public InviteConfig deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) {
            JsonArray a = (JsonArray) json;
            InviteConfig ic = new InviteConfig();
            // getAsLong also accepts a numeric string such as "17". An empty array or a non-array
            // input throws.
            ic.setInviteId(a.get(0).getAsLong());
            return ic;
        }
    }
}
