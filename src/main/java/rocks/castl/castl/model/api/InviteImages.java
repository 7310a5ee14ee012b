package rocks.castl.castl.model.api;

import e.d.e.j_2;
import e.d.e.k_2;
import e.d.e.l_2;
import e.d.e.n_2;
import e.d.e.v.c_2;

import java.lang.reflect.Type;

/**
 * Two cached images for an invite. The nested Deserializer fills each field independently.
 */
public class InviteImages {

    @c_2("mainpic")
    private CachedObject mainPic;

    @c_2("profilepic")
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

    public static class Deserializer implements k_2<InviteImages> {

        @Override
        public InviteImages deserialize(l_2 json, Type typeOfT, j_2 context) {
            // When json.z() holds, the whole result is null and n() is never called.
            if (json.z()) {
                return null;
            }

            n_2 jsonObject = json.n();
            InviteImages inviteImages = new InviteImages();

            // The "profilepic" entry reaches the context only when it is present and neither B()
            // nor z() holds. In every other case the field is set to null explicitly.
            if (jsonObject.M("profilepic") != null && !jsonObject.M("profilepic").B() && !jsonObject.M("profilepic").z()) {
                inviteImages.setProfilePic((CachedObject) context.a(jsonObject.M("profilepic"), CachedObject.class));
            } else {
                inviteImages.setProfilePic(null);
            }

            // Same rule as for "profilepic", applied to "mainpic".
            if (jsonObject.M("mainpic") != null && !jsonObject.M("mainpic").B() && !jsonObject.M("mainpic").z()) {
                inviteImages.setMainPic((CachedObject) context.a(jsonObject.M("mainpic"), CachedObject.class));
            } else {
                inviteImages.setMainPic(null);
            }

            return inviteImages;
        }

    }

}
