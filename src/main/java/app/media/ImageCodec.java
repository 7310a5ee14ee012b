/*
 * Converts between Bitmaps and Base64 text. Decoding accepts bare Base64 or a PNG or JPEG data-URI
 * prefix. Encoding returns bare Base64 with no prefix.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ImageCodec {

    public static String JPEG_PREFIX = "data:image/jpeg;base64,";
    public static String PNG_PREFIX = "data:image/png;base64,";

    public static Bitmap decodeBase64Image(String encoded) {

        if (encoded.startsWith(PNG_PREFIX)) {

            encoded = encoded.replaceFirst(PNG_PREFIX, "");

        } else if (encoded.startsWith(JPEG_PREFIX)) {

            encoded = encoded.replaceFirst(JPEG_PREFIX, "");
        }

        // Malformed Base64 makes Base64.decode throw IllegalArgumentException. Bytes that are not
        // an image make decodeByteArray return null.
        byte[] decodedByte = Base64.decode(encoded, Base64.NO_WRAP);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A mutable bitmap lets callers draw on the decoded image directly.
        options.inMutable = true;
        return BitmapFactory.decodeByteArray(decodedByte, 0,
                decodedByte.length, options);
    }

    public static String encodeBase64Image(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(format, quality, outputStream);
        byte[] bytes = outputStream.toByteArray();
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

}
