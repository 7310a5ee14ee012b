/*
 * Turns a string, taken by the deserializer from the first slot of a JSON array, into an Android
 * Intent. Map links are sent to the Maps app by package, common URI schemes become a plain view
 * intent, and anything else gives an empty Intent.
 */
package rocks.castl.castl.model.config;

import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

public class IntentConfig {

    public String intentString;

    public Intent getIntent() {
        Intent intent = new Intent();
        // Checked first and case-sensitively, against the plain http prefix only. An https maps
        // link, or one in other letter case, falls to the generic branch. A null intentString
        // throws here.
        if (intentString.startsWith("http://maps.google.com")) {
            Uri gmmIntentUri = Uri.parse(intentString);
            intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            intent.setPackage("com.google.android.apps.maps");
        }
        else if (intentString.toLowerCase().startsWith("http://") || intentString.toLowerCase().startsWith("https://")
                || intentString.toLowerCase().startsWith("mailto:") || intentString.toLowerCase().startsWith("tel:")) {
            Uri intentUri = Uri.parse(intentString);
            intent = new Intent(Intent.ACTION_VIEW, intentUri);
        }


        // For any other prefix this is a bare Intent with no action or data.
        return intent;
    }
    public String getIntentString() {
        return intentString;
    }

    public void setIntentString(String intentString) {
        this.intentString = intentString;
    }

    public static class Deserializer implements JsonDeserializer<IntentConfig> {
        @Override
        public IntentConfig deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) {
            JsonArray a = (JsonArray) json;
            IntentConfig ic = new IntentConfig();
            ic.setIntentString(a.get(0).getAsString());
            return ic;
        }
    }
}
