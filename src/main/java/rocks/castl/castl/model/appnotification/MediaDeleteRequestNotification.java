/*
 * Notification asking for deletion of a media item, identified by an asset identifier string and a
 * numeric item id.
 */
package rocks.castl.castl.model.appnotification;

public class MediaDeleteRequestNotification extends AppNotification {

	public static String MEDIA_DELETE_REQUEST_NOTIFICATION = "mediaDeleteRequestNotification";

	private String mediaAssetIdentifier;
	/**
	 * A primitive long, so it reads 0 when the JSON omits it.
	 */
	private long mediaItemId;

	public MediaDeleteRequestNotification() {
		this.name = MEDIA_DELETE_REQUEST_NOTIFICATION;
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
