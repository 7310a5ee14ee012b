package app.feed.adapter

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import rocks.castl.castl.R

/**
 * Starts the video of a gallery page when nothing has played yet: pauses all
 * players, swaps the page's image for its player view and prepares the source.
 */
class PlayVideoClickListener(
    private val galleryAdapter: GalleryAdapter,
    private val videoSource: ProgressiveMediaSource,
    private val binder: GalleryPageBinder,
    i: Int,
    isVideo: Boolean,
    private val pagePosition: Int,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // The tap does nothing unless currentPosition is at most 0 and playWhenReady is false.
        if (galleryAdapter.exoPlayer.currentPosition <= 0L && !galleryAdapter.exoPlayer.playWhenReady) {
            // Every player in the adapter gets setPlayWhenReady(false) before this page's player gets
            // setPlayWhenReady(true).
            binder.adapter.players.forEach { it.setPlayWhenReady(false) }
            (binder.pager.findViewWithTag<ConstraintLayout>(pagePosition)).findViewById<AppCompatImageView>(
                R.id.image
            ).visibility = View.INVISIBLE
            (binder.pager.findViewWithTag<ConstraintLayout>(pagePosition)).findViewById<PlayerView>(R.id.video)
                .player = galleryAdapter.exoPlayer
            (binder.pager.findViewWithTag<ConstraintLayout>(pagePosition)).findViewById<PlayerView>(R.id.video)
                .visibility = View.VISIBLE
            // The player is attached to the view and shown before setPlayWhenReady and prepare are
            // called on it. The image uses INVISIBLE, so it keeps its layout space.
            galleryAdapter.exoPlayer.setPlayWhenReady(true)
            galleryAdapter.exoPlayer.prepare(videoSource)
        }
    }
}
