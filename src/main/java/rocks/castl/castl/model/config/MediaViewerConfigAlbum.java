/*
 * Viewer settings for an album. It adds an album id, the owning profile id, an item total and a
 * delegateSetPic flag to the shared viewer fields, and is built from the album JSON that
 * MediaViewerConfig's deserializer passes on.
 */
package rocks.castl.castl.model.config;

public class MediaViewerConfigAlbum extends MediaViewerConfig {

    private static String TAG = MediaViewerConfigAlbum.class.getSimpleName();

    public long getProfileId() {
        return profileId;
    }

    public void setProfileId(long profileId) {
        this.profileId = profileId;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public boolean isDelegateSetPic() {
        return delegateSetPic;
    }

    public void setDelegateSetPic(boolean delegateSetPic) {
        this.delegateSetPic = delegateSetPic;
    }

    public long profileId;
    public int total;
    public long albumId;
    /**
     * A plain boolean with no initializer, so it reads false until set.
     */
    public boolean delegateSetPic;
}
