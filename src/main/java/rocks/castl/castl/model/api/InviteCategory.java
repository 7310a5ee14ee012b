/*
 * Describes an invite category by a root key, a display name and nested child categories of the
 * same type. The icon and color resources come from the key's RootKey constant. When no key is set
 * both return 0, so callers should treat 0 as no resource. The deprecated getDisplayName overload
 * falls back to looking the key up in an InviteCategories list.
 */
package rocks.castl.castl.model.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import rocks.castl.castl.R;

public class InviteCategory extends IdentifiedApiModel {

    /**
     * Nested categories, each with its own key, display name and children.
     */
    private List<InviteCategory> children;

    @SerializedName("display_name")
    private String displayName;

    @SerializedName("key")
    private RootKey key;


    public List<InviteCategory> getChildren() {
        return children;
    }

    /**
     * Example: key festival returns the festival color resource, and a null key returns 0.
     */
    public int getColorResource() {
        if (key == null) {
            return 0;
        }

        return getKey().getColorResource();
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getIconResource() {
        if (key == null) {
            return 0;
        }

        return getKey().getIconResource();
    }

    public RootKey getKey() {
        return key;
    }

    public void setChildren(List<InviteCategory> children) {
        this.children = children;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setKey(RootKey key) {
        this.key = key;
    }

    /**
     * @deprecated Falls back to the display name of the matching category in the given list
     * when no display name is set.
     */
    @SuppressWarnings("unused")
    @Deprecated
    public String getDisplayName(InviteCategories inviteCategories) {
        // The list argument is used only when displayName is null, and in that case it must not be
        // null.
        if (displayName != null) {
            return displayName;
        }

        // Only reached when displayName is null. findCategoryByRootKey returns null for a null key
        // or no match, in which case null is returned.
        if (inviteCategories.findCategoryByRootKey(key) == null) {
            return null;
        }

        return inviteCategories.findCategoryByRootKey(key).getDisplayName();
    }

    /**
     * Eight root keys, each pairing an icon drawable with a color. The constant names serve both
     * as the JSON values of the key field and as the targets of Invite's legacy type mapping.
     */
    public enum RootKey {

        party(R.drawable.ic_invites_party, R.color.colorIcParty),
        concert(R.drawable.ic_invites_concert, R.color.colorIcConcert),
        festival(R.drawable.ic_invites_festival, R.color.colorIcFestival),
        sport(R.drawable.ic_invites_sport, R.color.colorIcSport),
        culture(R.drawable.ic_invites_culture, R.color.colorIcCulture),
        show(R.drawable.ic_invites_show, R.color.colorIcShow),
        comedy(R.drawable.ic_invites_comedy, R.color.colorIcComedy),
        other(R.drawable.ic_invites_other, R.color.colorIcOther);


        private final int colorResource;

        private final int iconResource;

        RootKey(int iconResource, int colorResource) {
            this.iconResource = iconResource;
            this.colorResource = colorResource;
        }

        public int getColorResource() {
            return colorResource;
        }

        public int getIconResource() {
            return iconResource;
        }

    }

}
