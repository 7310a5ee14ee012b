/*
 * A CastlCordovaFragment that also carries an invite id, exposed both through accessors and as a
 * public field.
 */
package rocks.castl.castl.cordova;

public class InviteCastlCordovaFragment extends CastlCordovaFragment {
    public long getInviteId() {
        return inviteId;
    }

    public void setInviteId(long inviteId) {
        this.inviteId = inviteId;
    }

    public long inviteId;
}
