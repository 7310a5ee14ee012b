/*
 * Describes a details page to open: uuid, url, titles, an optional right bar button, a modal flag
 * and an initial JSON update, plus display flags with fixed defaults. The deserializer accepts
 * either a positional array [uuid, url, {options}] or a bare options object. Uuid and url are
 * taken from the array first, and the same keys in the options object then override them. A right
 * bar button is parsed through the Gson context. When it has a target, the target's page config is
 * given the target's url.
 */
package rocks.castl.castl.model.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import app.main.MediaPickerFragment;

import rocks.castl.castl.model.config.details.RightBarButtonItem;

public class DetailsPageConfig {

    private static String TAG = DetailsPageConfig.class.getSimpleName();

    @SerializedName("subtitle")
    public String subTitle;
    public String title;

    public RightBarButtonItem getRightBarButtonItem() {
        return rightBarButtonItem;
    }

    public void setRightBarButtonItem(RightBarButtonItem rightBarButtonItem) {
        this.rightBarButtonItem = rightBarButtonItem;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public RightBarButtonItem rightBarButtonItem;
    public boolean modal;
    public JsonObject initialUpdate;
    public String url;
    public String uuid;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * The deserializer never sets this or the flags below. A parsed config keeps these defaults:
     * top bar shown, tab bar hidden, top bar not transparent, not full screen, and no profile to
     * load.
     */
    public Class<? extends MediaPickerFragment> clazz = null;
    public boolean hideTopBar = false;
    public boolean hideTabBar = true;
    public boolean transparentTopBar = false;
    public boolean fullScreen = false;
    public Long loadProfile = null;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setModal(boolean modal) {
        this.modal = modal;
    }

    public boolean isModal() {
        return modal;
    }

    public JsonObject getInitialUpdate() {
        return initialUpdate;
    }

    public void setInitialUpdate(JsonObject initialUpdate) {
        this.initialUpdate = initialUpdate;
    }

    @Override
    public String toString() {
        // Only url, clazz and uuid are printed, so configs that differ only in title or flags
        // print the same.
        return "url: " + this.url + ", class: " + this.clazz + ", uuid: " + this.uuid;
    }

    public static class Deserializer implements JsonDeserializer<DetailsPageConfig> {
        @Override
        public DetailsPageConfig deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) {

            DetailsPageConfig dpc = new DetailsPageConfig();

            JsonObject c = null;

            // Accepts either [uuid, url, {options}] or a plain options object
            if (json.isJsonArray()) {
                JsonArray a = (JsonArray) json;

                // A JSON null uuid in slot 0 leaves uuid unset. Slots 1 and 2 are required: url
                // must be a string and slot 2 an object, otherwise getAsString or getAsJsonObject
                // throws.
                if (a.get(0) != null && !a.get(0).isJsonNull()) {
                    dpc.setUuid(a.get(0).getAsString());
                }
                dpc.setUrl(a.get(1).getAsString());

                c = a.get(2).getAsJsonObject();
            }
            else {
                c = json.getAsJsonObject();
            }

            if (c == null) return null;


            // Options keys are applied after the array slots, so they win. For example, ["a",
            // "/x", {"url":"/y"}] ends with uuid "a" and url "/y". Each key is skipped when it is
            // absent or JSON null.
            if (c.get("uuid") != null && !c.get("uuid").isJsonNull()) {
                dpc.setUuid(c.get("uuid").getAsString());
            }
            if (c.get("url") != null && !c.get("url").isJsonNull()) {
                dpc.setUrl(c.get("url").getAsString());
            }
            if (c.get("title") != null && !c.get("title").isJsonNull()) {
                dpc.setTitle(c.get("title").getAsString());
            }
            if (c.get("subtitle") != null && !c.get("subtitle").isJsonNull()) {
                dpc.setSubTitle(c.get("subtitle").getAsString());
            }
            if (c.get("rightBarButtonItem") != null && !c.get("rightBarButtonItem").isJsonNull()) {

                // Parsed through the context, so any adapter registered with Gson for
                // RightBarButtonItem applies.
                dpc.setRightBarButtonItem((RightBarButtonItem)context.deserialize(c.get("rightBarButtonItem"), RightBarButtonItem.class));
                // Copies the target's url into the target's page config, creating an empty config
                // when the JSON gave the target none. The target's config then always carries that
                // url.
                if (dpc.getRightBarButtonItem().getTarget() != null) {
                    if (dpc.getRightBarButtonItem().getTarget().getConfig() == null) {
                        dpc.getRightBarButtonItem().getTarget().setConfig(new DetailsPageConfig());
                    }
                    dpc.getRightBarButtonItem().getTarget().getConfig().setUrl(dpc.getRightBarButtonItem().getTarget().getUrl());
                }
            }

            if (c.get("initialUpdate") != null && !c.get("initialUpdate").isJsonNull()) {

                // Must be a JSON object, since getAsJsonObject throws for other kinds. It is kept
                // as a raw tree, not mapped to a type.
                dpc.setInitialUpdate(c.get("initialUpdate").getAsJsonObject());
            }

            return dpc;
        }
    }
}
