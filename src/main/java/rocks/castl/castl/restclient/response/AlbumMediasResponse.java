/*
 * Fixes the paged list's item type to MediaItem, so Gson can resolve the type argument from this
 * subclass.
 */
package rocks.castl.castl.restclient.response;

import rocks.castl.castl.model.api.MediaItem;

public class AlbumMediasResponse extends PagedListResponse<MediaItem> {
}
