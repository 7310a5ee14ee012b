/*
 * Builds a MediaAsset from a media Uri. The Uri string becomes the identifier, and the resolver's
 * MIME type chooses between an image branch and a video branch. The image branch loads the bitmap
 * and reads its EXIF rotation from a file path. The video branch makes a thumbnail, or falls back
 * to a blank bitmap. Either bitmap is scaled into a 300 px box and rotated, then stored as a
 * base64 JPEG Preview with its final size.
 */
package rocks.castl.castl.model.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import okhttp3.MediaType;

import java.io.File;
import java.io.IOException;

import app.auth.AppLogger;
import app.media.FileUtils;
import app.media.ImageCodec;

public class MediaAsset extends AppModel {

	private static final String TAG = "MediaAsset";

	private String identifier;
	private Preview preview;
	private boolean isVideo;

	/**
	 * Every instance turns on debug logging for this tag.
	 */
	public MediaAsset() {
		AppLogger.enableTag(TAG);
	}

	public String getIdentifier() {
		return identifier;
	}

	public Preview getPreview() {
		return preview;
	}

	public boolean isVideo() {
		return isVideo;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setPreview(Preview preview) {
		this.preview = preview;
	}

	public void setVideo(boolean video) {
		isVideo = video;
	}

	/**
	 * Maps the EXIF orientation to clockwise degrees. Any other orientation, such as undefined or
	 * mirrored, and an empty path or a read failure all give 0.
	 */
	private static int getRotation(String path) {
		AppLogger.debug(TAG, "getRotation from image at path " + path);

		if(TextUtils.isEmpty(path)) return 0;

		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			switch(orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns null when the Uri, its path or the context is null. Otherwise it returns an asset
	 * whose preview is set only if a bitmap was obtained.
	 */
	public static MediaAsset makeMediaAsset(Uri mediaUri, Context context) {
		MediaAsset mediaAsset = null;

		if(mediaUri != null && mediaUri.getPath() != null && context != null) {
			AppLogger.debug(TAG, "makeMediaAsset of uri: " + mediaUri + ", scheme: " + mediaUri.getScheme() + ", path: " + mediaUri.getPath());
			mediaAsset = new MediaAsset();
			mediaAsset.setIdentifier(mediaUri.toString());
			MediaType mediaType;
			// A NullPointerException here, for example when the resolver reports no type, falls
			// back to treating the media as a JPEG image.
			try {
				mediaType = MediaType.parse(context.getContentResolver().getType(mediaUri));
			} catch (NullPointerException e) {
				mediaType = MediaType.parse("image/jpeg");
			}

			Bitmap bitmap = null;
			int rotation = 0;

			// Any type other than image, including audio or text, goes down the video branch.
			if(mediaType.type().equals("image")) {
				try {
					bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), mediaUri);
					String path;
					// The EXIF reader needs a file path. Paths under /recorded_media are mapped
					// into the external cache dir, content Uris are resolved through FileUtils,
					// and any other Uri uses its own path.
					if(mediaUri.getPath().startsWith("/recorded_media")) {
						path = context.getExternalCacheDir().getPath() + mediaUri.getPath();
					} else if("content".equals(mediaUri.getScheme())) {
						path = FileUtils.getRealPathFromUri(context, mediaUri);
					} else {
						path = mediaUri.getPath();
					}
					rotation = getRotation(path);
					AppLogger.debug(TAG, "ROTATION " + rotation);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// Marked as video before the thumbnail attempt, so the flag stays set even if no
				// preview results.
				mediaAsset.setVideo(true);
				try {
					if(mediaUri.getPath().startsWith("/recorded_media")) {
						String path = context.getExternalCacheDir().getPath() + mediaUri.getPath();
						File file = new File(path);
						bitmap = ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
					} else {
						// createVideoThumbnail can return null without throwing, and then the
						// asset gets no preview.
						bitmap = ThumbnailUtils.createVideoThumbnail(FileUtils.getRealPathFromUri(context, mediaUri), MediaStore.Video.Thumbnails.MINI_KIND);
					}
				} catch(NullPointerException ex) {
					// A failure with a NullPointerException, such as no external cache dir, yields
					// a blank 100x100 bitmap, which is then encoded as the preview.
					bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
				}
			}

			if(bitmap != null) {
				// fit the preview into a 300px box, keeping the aspect ratio
				int previewWidth = 300;
				int previewHeight = 300;
				// The longer side becomes 300 and the shorter side is scaled to match, with
				// integer truncation. For 600x1200 the width is 300*600/1200=150, giving 150x300;
				// for 1200x600 the result is 300x150; a square gives 300x300.
				if(bitmap.getHeight() > bitmap.getWidth()) {
					previewWidth = previewWidth * bitmap.getWidth() / bitmap.getHeight();
				} else {
					previewHeight = previewHeight * bitmap.getHeight() / bitmap.getWidth();
				}

				Matrix matrix = new Matrix();
				// Scale factors map the source onto the box, for example 150/600=0.25 horizontally
				// and 300/1200=0.25 vertically.
				matrix.postScale((float) previewWidth / bitmap.getWidth(), (float) previewHeight / bitmap.getHeight());
				// The rotation is applied after the scale, around the centre of the scaled box.
				matrix.postRotate(rotation, previewWidth / 2f, previewHeight / 2f);

				// createBitmap sizes its output to the transformed bounds, so a 90-degree turn of
				// 150x300 yields 300x150; filtering smooths the downscale.
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

				Preview preview = new Preview();
				// The preview data is a JPEG at quality 70, encoded as base64 and prefixed with
				// the codec's JPEG prefix.
				preview.setData(ImageCodec.JPEG_PREFIX + ImageCodec.encodeBase64Image(bitmap, Bitmap.CompressFormat.JPEG, 70));
				// Read from the rotated bitmap, so the stored size matches the rotated image.
				preview.setWidth(bitmap.getWidth());
				preview.setHeight(bitmap.getHeight());
				mediaAsset.setPreview(preview);
				// Only the encoded string is kept, so the scaled bitmap is recycled and must not
				// be used after this point.
				bitmap.recycle();
			}
		}

		return mediaAsset;
	}

	/**
	 * Holds the encoded image string and the pixel size of the final scaled, rotated bitmap.
	 */
	public static class Preview {
		public String data;
		public int width;
		public int height;

		public Preview() {
		}

		public String getData() {
			return data;
		}

		public int getHeight() {
			return height;
		}

		public int getWidth() {
			return width;
		}

		public void setData(String data) {
			this.data = data;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public void setWidth(int width) {
			this.width = width;
		}
	}
}
