/*
 * Reads a star transfer from a JSON array of four numbers by position: sender profile, receiver
 * profile, amount transferred, and total amount. The order in the array differs from the order of
 * the field declarations. The Deserializer sets every field, and none has a default.
 */
package rocks.castl.castl.model.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class TransferStarsConfig {

    public long amtTransferred;
    public long amtTotal;
    public long fromProfileId;
    public long toProfileId;

    public long getAmtTotal() {
        return amtTotal;
    }

    public long getAmtTransferred() {
        return amtTransferred;
    }

    public long getFromProfileId() {
        return fromProfileId;
    }

    public long getToProfileId() {
        return toProfileId;
    }

    public void setAmtTotal(long amtTotal) {
        this.amtTotal = amtTotal;
    }

    public void setAmtTransferred(long amtTransferred) {
        this.amtTransferred = amtTransferred;
    }

    public void setFromProfileId(long fromProfileId) {
        this.fromProfileId = fromProfileId;
    }

    public void setToProfileId(long toProfileId) {
        this.toProfileId = toProfileId;
    }

    public static class Deserializer implements JsonDeserializer<TransferStarsConfig> {
        @Override
        public TransferStarsConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // An input with fewer than four elements throws on get, and a non-numeric element
            // throws in getAsLong.
            final JsonArray arr = (JsonArray) json;

            TransferStarsConfig result = new TransferStarsConfig();
            // Example: [12, 34, 5, 100] gives fromProfileId 12, toProfileId 34, amtTransferred 5,
            // amtTotal 100.
            result.setFromProfileId(arr.get(0).getAsLong());
            result.setToProfileId(arr.get(1).getAsLong());
            result.setAmtTransferred(arr.get(2).getAsLong());
            result.setAmtTotal(arr.get(3).getAsLong());

            return result;
        }
    }
}
