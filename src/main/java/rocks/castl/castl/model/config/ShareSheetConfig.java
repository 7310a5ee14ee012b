/*
 * Holds what a share sheet shows: text, image, target app, optional link and a share context with
 * its own settings. The nested Deserializer reads the first object of a JSON array. It reads the
 * context before the context settings, because the context decides which subclass of
 * ShareSheetContextConfig the "contextConfig" object is read into. Missing or JSON-null keys leave
 * their fields null.
 */
package rocks.castl.castl.model.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class ShareSheetConfig {

    private String text;
    private String image;
    private App app;
    /**
     * Only ever set to a subclass chosen by context, or null.
     */
    private ShareSheetContextConfig contextConfig;
    private ShareContext context;
    private String fblink;

    public App getApp() {
        return app;
    }

    public ShareContext getContext() {
        return context;
    }

    public ShareSheetContextConfig getContextConfig() {
        return contextConfig;
    }

    public String getFblink() {
        return fblink;
    }

    public String getImage() {
        return image;
    }

    public String getText() {
        return text;
    }

    public void setApp(App app) {
        this.app = app;
    }

    public void setContext(ShareContext context) {
        this.context = context;
    }

    public void setContextConfig(ShareSheetContextConfig contextConfig) {
        this.contextConfig = contextConfig;
    }

    public void setFblink(String fblink) {
        this.fblink = fblink;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setText(String text) {
        this.text = text;
    }

    public static class Deserializer implements JsonDeserializer<ShareSheetConfig> {
        @Override
        public ShareSheetConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonArray arr = (JsonArray) json;
            ShareSheetConfig result = new ShareSheetConfig();

            // If the first element is JSON null or not an object, an empty config with every field
            // null is returned rather than an exception.
            if(arr.get(0) == null || arr.get(0).isJsonNull() || !arr.get(0).isJsonObject()) {
                return result;
            }
            final JsonObject props = arr.get(0).getAsJsonObject();
            if(props.get("text") != null && !props.get("text").isJsonNull()) {
                result.setText(props.get("text").getAsString());
            }

            if(props.get("image") != null && !props.get("image").isJsonNull()) {
                result.setImage(props.get("image").getAsString());
            }

            if(props.get("app") != null && !props.get("app").isJsonNull()) {
                // The app name is converted to the App enum through the Gson context, so the JSON
                // string must match a constant name such as "whatsapp".
                result.setApp(context.deserialize(props.get("app"), App.class));
            }

            if(props.get("fblink") != null && !props.get("fblink").isJsonNull()) {
                // Reads the same object as props, so the result is identical to
                // props.get("fblink").
                result.setFblink(arr.get(0).getAsJsonObject().get("fblink").getAsString());
            }

            if(props.get("context") != null && !props.get("context").isJsonNull()) {
                result.setContext(context.deserialize(props.get("context"), ShareContext.class));
            }

            // the type of the context config depends on the share context
            if(result.getContext() != null) {
                // This relies on context having been set above; moving the contextConfig read
                // before it would always skip it.
                switch (result.getContext()) {
                    case challenge:
                        if(props.get("contextConfig") != null && !props.get("contextConfig").isJsonNull()) {
                            // For a challenge context the settings object becomes
                            // ShareSheetContextConfigChallenge, and a missing contextConfig leaves
                            // the field null.
                            result.setContextConfig(context.deserialize(props.get("contextConfig"), ShareSheetContextConfigChallenge.class));
                        }
                        break;
                    default:
                        // Clears contextConfig for any other context value. Challenge is the only
                        // constant now, so this branch is not taken yet.
                        result.setContextConfig(null);
                }
            }

            return result;
        }
    }

    /**
     * Constant names are the exact strings expected in the JSON "context" value.
     */
    public enum ShareContext {
        challenge,
    }

    public enum App {
        whatsapp,
        facebook,
        instagram,
    }

}
