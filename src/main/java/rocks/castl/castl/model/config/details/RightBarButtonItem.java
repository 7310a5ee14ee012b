/*
 * Describes a button on the right of a bar: a title, an icon chosen from a fixed enum, an action,
 * and a target.
 */
package rocks.castl.castl.model.config.details;

import com.google.gson.JsonElement;

import rocks.castl.castl.R;

public class RightBarButtonItem {
    public String title;
    public RightBarButtonImage image;
    /**
     * Kept as an unparsed JsonElement, so any JSON shape is stored as is.
     */
    public JsonElement action;
    public RightBarButtonItemTarget target;

    public JsonElement getAction() {
        return action;
    }

    public RightBarButtonImage getImage() {
        return image;
    }

    public RightBarButtonItemTarget getTarget() {
        return target;
    }

    public String getTitle() {
        return title;
    }

    public void setAction(JsonElement action) {
        this.action = action;
    }

    public void setImage(RightBarButtonImage image) {
        this.image = image;
    }

    public void setTarget(RightBarButtonItemTarget target) {
        this.target = target;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Each constant links a name, matched against the JSON string, to a drawable resource id.
     */
    public enum RightBarButtonImage {
        chat_button_settings(R.drawable.ic_settings_white_24dp),
        stargate_help(R.drawable.ic_drawer_help),
        ;

        private final int iconResource;

        RightBarButtonImage(final int iconResource) {
            this.iconResource = iconResource;
        }

        /**
         * Returns the drawable id fixed at construction for this constant.
         */
        public int getIconResource() {
            return iconResource;
        }

    }
}
