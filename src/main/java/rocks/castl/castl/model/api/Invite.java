/*
 * Models an invite read from JSON: its title, the time span from from to to, the place and
 * coordinates, the owner profile, pictures, attachments, category and the list of guest
 * invitations. Category lookups go through getInviteCategory, which always returns a non-null
 * category with a non-null key. It falls back first to the deprecated type and then to the other
 * key. The three per-profile methods each scan invites in order and act on the first guest whose
 * profile id matches. They need invites and each guest's profile to be set.
 */
package rocks.castl.castl.model.api;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

import rocks.castl.castl.R;
import rocks.castl.castl.model.api.GuestInvite.GuestInviteState;

public class Invite extends TimeStampedApiModel implements ActionBarModel {

    private List<MediaItem> attachments;

    private Date from;

    @SerializedName("invitecategory")
    private InviteCategory inviteCategory;

    /**
     * Used only as a fallback source in getInviteCategory when inviteCategory is absent.
     */
    @Deprecated
    private InviteType type;

    @SerializedName("description")
    private String inviteDescription;
    @SerializedName("invite_images")
    private InviteImages inviteImages;
    private List<GuestInvite> invites;
    private double lat;
    private double lng;
    private String location;
    /**
     * Separate from inviteImages, which has its own mainpic entry; the two come from different
     * JSON keys.
     */
    @SerializedName("mainpic")
    private MediaItem mainPic;
    @SerializedName("user")
    private Profile profile;
    @SerializedName("rocketchat_channel")
    private String rocketChatRoomId;
    @SerializedName("sharing_enabled")
    private boolean sharingEnabled;
    private String title;
    private Date to;

    public List<MediaItem> getAttachments() {
        return attachments;
    }

    public Date getFrom() {
        return from;
    }

    /**
     * Each fallback call builds a fresh category and does not store it, so changes made to the
     * returned object are lost. Example: with inviteCategory null and type sport, the result is a
     * new category keyed RootKey.sport. With both null, the result is a new category keyed other.
     * A category whose key is null also gives other, even when type is set, because the first
     * branch needs inviteCategory itself to be null.
     */
    public InviteCategory getInviteCategory() {
        if (inviteCategory == null && type != null) {
            // Fall back to legacy invite types if we have no invite category set.
            InviteCategory legacyCategory = new InviteCategory();
            // valueOf matches by constant name, so every InviteType constant needs a RootKey
            // constant with the same name. Party, concert, sport and culture all exist there.
            legacyCategory.setKey(InviteCategory.RootKey.valueOf(type.name()));
            return legacyCategory;
        }
        if (inviteCategory == null || inviteCategory.getKey() == null) {
            InviteCategory otherCategory = new InviteCategory();
            otherCategory.setKey(InviteCategory.RootKey.other);
            return otherCategory;
        }

        return inviteCategory;
    }

    public String getInviteDescription() {
        return inviteDescription;
    }

    public InviteImages getInviteImages() {
        return inviteImages;
    }

    public List<GuestInvite> getInvites() {
        return invites;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getLocation() {
        return location;
    }

    public MediaItem getMainPic() {
        return mainPic;
    }

    public Profile getProfile() {
        return profile;
    }

    public String getRocketChatRoomId() {
        return rocketChatRoomId;
    }

    /**
     * Returns the state of the first guest whose profile id matches, and that state may itself be
     * null. Null is also the result when no guest matches.
     */
    public GuestInviteState getStateForProfileId(long profileId) {
        for (GuestInvite guestInvite : invites) {
            if (guestInvite.getProfile().getId() == profileId) {
                return guestInvite.getState();
            }
        }

        return null;
    }

    public String getTitle() {
        return title;
    }

    public Date getTo() {
        return to;
    }

    @Deprecated
    public InviteType getType() {
        return type;
    }

    /**
     * Only the first matching guest decides: if it is not accepted, later entries with the same id
     * are not checked. Returns false when no guest matches.
     */
    public boolean isProfileIdAccepted(long profileId) {
        for (GuestInvite guestInvite : invites) {
            if (guestInvite.getProfile().getId() == profileId) {
                return GuestInviteState.accepted.equals(guestInvite.getState());
            }
        }

        return false;
    }

    /**
     * Follows the same first-match rule as isProfileIdAccepted, but tests for interested.
     */
    public boolean isProfileIdInterested(long profileId) {
        for (GuestInvite guestInvite : invites) {
            if (guestInvite.getProfile().getId() == profileId) {
                return GuestInviteState.interested.equals(guestInvite.getState());
            }
        }

        return false;
    }

    public boolean isSharingEnabled() {
        return sharingEnabled;
    }

    public void setAttachments(List<MediaItem> attachments) {
        this.attachments = attachments;
    }

    public void setFrom(Date from) {
        this.from = from;
    }

    public void setInviteCategory(InviteCategory inviteCategory) {
        this.inviteCategory = inviteCategory;
    }

    public void setInviteDescription(String inviteDescription) {
        this.inviteDescription = inviteDescription;
    }

    public void setInviteImages(InviteImages inviteImages) {
        this.inviteImages = inviteImages;
    }

    public void setInvites(List<GuestInvite> invites) {
        this.invites = invites;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setMainPic(MediaItem mainPic) {
        this.mainPic = mainPic;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public void setRocketChatRoomId(String rocketChatRoomId) {
        this.rocketChatRoomId = rocketChatRoomId;
    }

    public void setSharingEnabled(boolean sharingEnabled) {
        this.sharingEnabled = sharingEnabled;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTo(Date to) {
        this.to = to;
    }

    @Deprecated
    public void setType(InviteType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Example output: "<super>;Title; Place; <profile>; <from>: <to>". Null parts print as
        // null.
        return super.toString() + ';' + getTitle() + "; " + getLocation() + "; " + getProfile() + "; " + getFrom() + ": " + getTo();
    }

    /**
     * Deprecated category set in which each constant carries drawable, color and string resource
     * ids. getInviteCategory maps a constant to the RootKey of the same name.
     */
    public enum InviteType {

        party(R.drawable.ic_invites_party, R.color.colorIcParty, R.string.invite_type_party),
        concert(R.drawable.ic_invites_concert, R.color.colorIcConcert, R.string.invite_type_concert),
        sport(R.drawable.ic_invites_sport, R.color.colorIcSport, R.string.invite_type_sport),
        culture(R.drawable.ic_invites_culture, R.color.colorIcCulture, R.string.invite_type_culture);

        private final int colorId;

        private final int drawableResourceId;

        private final int stringId;

        InviteType(int drawableResourceId, int colorId, int stringId) {
            this.drawableResourceId = drawableResourceId;
            this.colorId = colorId;
            this.stringId = stringId;
        }

        public int getColorId() {
            return colorId;
        }

        public int getDrawableResourceId() {
            return drawableResourceId;
        }

        public int getStringId() {
            return stringId;
        }
    }

}
