/*
 * Viewer settings for a single post: a post id, the profile id and an item total on top of the
 * shared viewer fields. It is built from the post JSON that MediaViewerConfig's deserializer
 * passes on.
 */
package rocks.castl.castl.model.config;

public class MediaViewerConfigPost extends MediaViewerConfig {

    private static String TAG = MediaViewerConfigPost.class.getSimpleName();

    public long getPostId() {
        return postId;
    }

    public void setPostId(long postId) {
        this.postId = postId;
    }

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

    public long postId;
    public long profileId;
    public int total;
}
