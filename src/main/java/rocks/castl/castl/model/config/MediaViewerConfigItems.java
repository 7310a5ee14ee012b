/*
 * Adds to MediaViewerConfig a public list of MediaItem, null until something assigns it.
 */
package rocks.castl.castl.model.config;

import java.util.List;

import rocks.castl.castl.model.api.MediaItem;

public class MediaViewerConfigItems extends MediaViewerConfig {

    public List<MediaItem> items;

    public List<MediaItem> getItems() {
        return items;
    }
}
