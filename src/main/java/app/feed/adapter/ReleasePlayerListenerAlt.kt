/*
 * Same release-on-completion listener, as a separate singleton; null players are skipped.
 */
package app.feed.adapter

import android.media.MediaPlayer

object ReleasePlayerListenerAlt : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer?) {
        mp?.release()
    }
}
