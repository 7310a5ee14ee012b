/*
 * Notification that a media item was deleted. It carries the same asset identifier and item id as
 * the delete request.
 */
package rocks.castl.castl.model.appnotification;

public class MediaDeletedNotification extends AppNotification {

	public static String MEDIA_DELETED_NOTIFICATION = "mediaDeletedNotification";

	private String mediaAssetIdentifier;
	/**
	 * Defaults to 0 when the JSON has no item id.
	 */
	private long mediaItemId;

	public MediaDeletedNotification() {
		this.name = MEDIA_DELETED_NOTIFICATION;
	}

	public String getMediaAssetIdentifier() {
		return mediaAssetIdentifier;
	}

	public long getMediaItemId() {
		return mediaItemId;
	}

	public void setMediaAssetIdentifier(String mediaAssetIdentifier) {
		this.mediaAssetIdentifier = mediaAssetIdentifier;
	}

	public void setMediaItemId(long mediaItemId) {
		this.mediaItemId = mediaItemId;
	}
}
