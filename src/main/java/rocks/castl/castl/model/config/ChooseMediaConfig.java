/*
 * Describes a media-picking request: the maximum length and item count, the source, the media
 * type, and a list of post-processing modes. It holds data only and parses nothing itself. The
 * lowercase enum constant names are the exact values any name-based mapping must match.
 */
package rocks.castl.castl.model.config;

import java.util.List;

public class ChooseMediaConfig {

    public enum Mode {
        enforce_square,
        boomerang_video,
        show_editor,
        enforce_portrait
    }

    public enum Source {
        library,
        camera
    }

    public enum Type {
        all,
        image,
        video
    }

    public long maxLength;
    public long maxMediaCount;
    public Source source;

    public long getMaxLength() {
        return maxLength;
    }

    public Source getSource() {
        return source;
    }

    public Type getType() {
        return type;
    }

    public Type type;

    public List<Mode> postProcessing;

    public long getMaxMediaCount() {
        return maxMediaCount;
    }

    public List<Mode> getPostProcessing() {
        return postProcessing;
    }

    /**
     * A null list counts as holding no modes, so this can be asked before postProcessing is set. A
     * mode listed twice gives the same answer as once.
     */
    public boolean hasPostProcessingMode(Mode mode) {
        return postProcessing == null ? false : postProcessing.contains(mode);
    }

    public void setMaxLength(long maxLength) {
        this.maxLength = maxLength;
    }

    public void setMaxMediaCount(long maxMediaCount) {
        this.maxMediaCount = maxMediaCount;
    }

    public void setPostProcessing(List<Mode> postProcessing) {
        this.postProcessing = postProcessing;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
