package app.feed.adapter

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.exoplayer2.ui.PlayerView
import e.d.b.b.f1.v
import rocks.castl.castl.R

/**
 * Starts the video of a gallery page when nothing has played yet: pauses all
 * players, swaps the page's image for its player view and prepares the source.
 */
class PlayVideoClickListener(
    private val galleryAdapter: GalleryAdapter,
    private val videoSource: v,
    private val binder: GalleryPageBinder,
    i: Int,
    isVideo: Boolean,
    private val pagePosition: Int,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // The tap does nothing unless C0() is at most 0 and c0() is false.
        if (galleryAdapter.exoPlayer.C0() <= 0L && !galleryAdapter.exoPlayer.c0()) {
            // Every player in the adapter gets l0(false) before this page's player gets l0(true).
            binder.adapter.players.forEach { it.l0(false) }
            (binder.pager.findViewWithTag<ConstraintLayout>(pagePosition)).findViewById<AppCompatImageView>(
                R.id.image
            ).visibility = View.INVISIBLE
            (binder.pager.findViewWithTag<ConstraintLayout>(pagePosition)).findViewById<PlayerView>(R.id.video)
                .player = galleryAdapter.exoPlayer
            (binder.pager.findViewWithTag<ConstraintLayout>(pagePosition)).findViewById<PlayerView>(R.id.video)
                .visibility = View.VISIBLE
            // The player is attached to the view and shown before l0 and U are called on it. The
            // image uses INVISIBLE, so it keeps its layout space.
            galleryAdapter.exoPlayer.l0(true)
            galleryAdapter.exoPlayer.U(videoSource)
        }
    }
}
