/*
 * Builds a prepared MediaPlayer on the notification stream for a packaged resource id, addressed
 * by appending the id to the resource base URI. Returns null for id -1, a null context or an
 * IOException during setup or prepare.
 */
package app.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public class MediaPlayerFactory {

    public static MediaPlayer createPlayer(Context context, int resourcId) {
        if (resourcId == -1) return null;
        if (context == null) return null;
        try {
            MediaPlayer player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            player.setDataSource(context, Uri.parse(MediaConstants.RESOURCE_BASE_URI + resourcId));
            player.prepare();
            return player;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
