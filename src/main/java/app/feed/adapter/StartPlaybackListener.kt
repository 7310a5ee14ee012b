/*
 * Prepared listener that starts playback once the MediaPlayer is ready; null is ignored.
 */
package app.feed.adapter

import android.media.MediaPlayer

object StartPlaybackListener : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer?) {
        mp?.start()
    }
}
