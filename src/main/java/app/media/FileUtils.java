/*
 * Static helpers for media content: copying a stream in 1024-byte chunks, looking up the "_data"
 * column that a content URI resolves to, and computing an MD5 hex string over the start of the
 * content behind a URI. The methods share no state beyond the log tag and can be called in any
 * order. The two URI helpers report every failure they catch by returning null instead of
 * throwing.
 */
package app.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.auth.AppLogger;

public class FileUtils {

    private static final String TAG = "o";

    /**
     * Copies until read returns 0 or -1. Neither stream is closed or flushed here, so the caller
     * keeps ownership of both.
     */
    public static void copyStream(InputStream input, FileOutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) > 0) {
            output.write(buffer, 0, bytesRead);
        }

    }

    /**
     * Returns null in three cases: the query yields no row, the provider has no "_data" column
     * (getColumnIndexOrThrow throws IllegalArgumentException), or query returns a null cursor (the
     * NullPointerException on it is caught). The cursor is closed on every path by the finally
     * block.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {"_data"};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow("_data");
            if (!cursor.moveToFirst()) {
                return null;
            }
            AppLogger.debug(TAG, "getRealPathFromURI " + cursor.getString(column_index));
            return cursor.getString(column_index);
        } catch (IllegalArgumentException | NullPointerException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }



    // Hashes only the first 8192 bytes of the content.
    public static String computeMd5(Context context, Uri mediaUri) {

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        InputStream inputStream = null;
        try {
            // openInputStream may throw FileNotFoundException, an IOException, and may also return
            // null; both cases end in null.
            inputStream = context.getContentResolver().openInputStream(mediaUri);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        if (null == inputStream) {
            return null;
        }

        // Reads until the buffer is full or the content ends, and only the bytes read are hashed.
        byte[] data = new byte[8192];
        int length = 0;

        try {
            int read;
            while (length < data.length && (read = inputStream.read(data, length, data.length - length)) > 0) {
                length += read;
            }
            // Empty content yields null rather than a hash.
            if (!(length > 0)) {
                inputStream.close();
                return null;
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
            return null;
        }

        md.update(data, 0, length);

        byte[] digest = md.digest();

        // BigInteger drops leading zero nibbles, so a digest starting with byte 0x0a gives only 31
        // hex digits. "%32s" left-pads that with a space and the replace turns it into "0a…", so
        // the result is always 32 characters.
        String hashString = String.format("%32s", new BigInteger(1, digest).toString(16)).replace(' ', '0');

        AppLogger.debug(TAG, "MD5 of " + mediaUri + " is " + hashString);

        return hashString;
    }
}
