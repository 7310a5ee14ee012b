/*
 * Completion listener that releases each MediaPlayer when playback ends; a null player is ignored.
 */
package app.feed.adapter

import android.media.MediaPlayer

object ReleasePlayerListener : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer?) {
        mp?.release()
    }
}
