/*
 * Acts as the page binder of a gallery pager. Given the new page index and the previously bound
 * page, it clears the video state of the old page's view, which it finds by tag. It then gives the
 * new video page a PlayVideoClickListener built from a progressive media source. The returned
 * index lets PageChangeListener keep it as the next previous page, and ResetCallback calls it with
 * (0, 0) when the gallery is ready.
 */
package app.feed.adapter

import android.net.Uri
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import rocks.castl.castl.R
import rocks.castl.castl.restclient.mobileapi.data.Media
import rocks.castl.castl.restclient.mobileapi.data.MediaType
import rocks.castl.castl.restclient.mobileapi.data.Post

/**
 * On a page change, stops the player and resets the previous page to its
 * image. For a video page, wires the play button to a new media source and,
 * with auto-play on and a start page of 0, starts it. Returns the new page.
 */
class GalleryPageBinder(
    private val mediaList: ArrayList<Media>,
    val pager: ViewPager,
    starParent: ConstraintLayout,
    val adapter: StageAdapter,
    post: Post,
    private val startPage: Int,
) : (Int, Int) -> Int {
    /**
     * Delegates so the binder can be passed wherever a (Int, Int) -> Int is expected; p1 is the
     * selected page and p2 the last bound page.
     */
    override fun invoke(p1: Int, p2: Int): Int {
        return bindGalleryPage(p1, p2)
    }

    /**
     * i indexes mediaList, the adapter's mediaItems and the tag of the new page's view, while
     * pagePosition only finds the old page's view. With (0, 0) both name the same page, so it is
     * reset and then rewired.
     */
    fun bindGalleryPage(i: Int, pagePosition: Int): Int {
        val isVideo = mediaList[i].type == MediaType.video
        // The cast throws if the pager's adapter is not a GalleryAdapter.
        val galleryAdapter = pager.adapter as GalleryAdapter

        // The adapter's single exoPlayer is stopped with a reset and paused before any view is
        // rebound, so nothing keeps playing under the old page.
        galleryAdapter.exoPlayer.stop(true)
        galleryAdapter.exoPlayer.setPlayWhenReady(false)
        (pager.findViewWithTag<ConstraintLayout>(pagePosition)).findViewById<PlayerView>(R.id.video)
            .player = null
        (pager.findViewWithTag<ConstraintLayout>(pagePosition)).findViewById<PlayerView>(R.id.video)
            .visibility = View.GONE
        (pager.findViewWithTag<ConstraintLayout>(pagePosition)).findViewById<AppCompatImageView>(
            R.id.play
        ).setOnClickListener(null)

        (pager.findViewWithTag<ConstraintLayout>(pagePosition)).findViewById<AppCompatImageView>(R.id.image).visibility =
            View.VISIBLE

        // Only video pages get a play listener here.
        if (isVideo) {
            val videoSourceFactory = ProgressiveMediaSource.Factory(
                DefaultDataSourceFactory(
                    pager.context, Util.getUserAgent(
                        pager.context,
                        pager.context.getString(R.string.app_name)
                    )
                )
            )
            // A null url falls back to the bundled asset path, so a source is always built.
            val videoSource =
                videoSourceFactory.createMediaSource(Uri.parse(galleryAdapter.mediaItems[i].url ?: "file:///android_asset/videos/novideo.mp4"))
            (pager.findViewWithTag<ConstraintLayout>(i)).findViewById<AppCompatImageView>(
                R.id.play
            ).setOnClickListener(
                PlayVideoClickListener(
                    galleryAdapter,
                    videoSource,
                    this,
                    pagePosition,
                    isVideo,
                    i
                )
            )

            // performClick runs PlayVideoClickListener at once. That listener only acts while
            // playWhenReady is false, which the pause above sets.
            if (adapter.isAutoPlay() && startPage == 0) {
                (pager.findViewWithTag<ConstraintLayout>(i)).findViewById<AppCompatImageView>(
                    R.id.play
                ).performClick()
            }
        }
        // Returned unchanged so the caller stores i as the previous page for the next call.
        return i
    }
}
