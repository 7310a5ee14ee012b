/*
 * Separate singleton that also starts a prepared MediaPlayer, skipping null.
 */
package app.feed.adapter

import android.media.MediaPlayer

object StartPlaybackListenerAlt : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer?) {
        mp?.start()
    }
}
