/*
 * Pages through a list of media items for a ViewPager, building one page per item from a shared
 * gallery layout. For each position, instantiateItem inflates the layout and hides every media
 * view. It then shows either a cropped image, or a video poster with player controls, depending on
 * the item's type. Taps on the page, the fullscreen button or a double tap on the video go to the
 * click listener with the item's index. The ready listener fires once, after the first page is
 * added to the container.
 */
package app.feed.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import app.media.ViewEffects
import app.auth.AppLogger
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.SimpleExoPlayer
import com.squareup.picasso.Picasso
import rocks.castl.castl.R
import rocks.castl.castl.restclient.mobileapi.data.Media
import rocks.castl.castl.restclient.mobileapi.data.MediaType

/**
 * mediaItems is indexed directly by page position, so every position the pager asks for must lie
 * within the list's current size.
 */
class GalleryAdapter(
    private val inflater: LayoutInflater,
    key: Long,
    val mediaItems: ArrayList<Media>,
    val exoPlayer: SimpleExoPlayer,
    private val onReadyListener: OnReadyListener,
    val onMediaItemClickListener: OnMediaItemClickListener
) : PagerAdapter() {

    companion object {
        val TAG: String = GalleryAdapter::class.java.simpleName

        init {
            AppLogger.enableTag(TAG)
        }
    }

    interface OnReadyListener {
        fun onReady()
    }

    interface OnMediaItemClickListener {
        /**
         * For video pages the fullscreen button and double tap pass the player's position and
         * playing state; image pages and plain page clicks pass null for both.
         */
        fun onItemClicked(index: Int, currentPosition: Long?, isPlaying: Boolean?)
    }

    /**
     * Set on the first instantiateItem call and never cleared, so onReady fires at most once per
     * adapter.
     */
    private var hasNotifiedReady: Boolean = false

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The cast holds because instantiateItem returns the inflated layout itself as the page
        // key.
        container.removeView(`object` as View)
    }

    override fun getCount() = mediaItems.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Inflated with attachToRoot false so the view comes back unattached; it is added to the
        // container explicitly further down.
        val layout: ConstraintLayout = inflater.inflate(R.layout.view_post_gallery_item, container, false) as ConstraintLayout
        layout.tag = position

        // Every media view starts hidden, so an item with no type, no url or an unhandled type
        // shows an empty page.
        layout.findViewById<PlayerView>(R.id.video).visibility = View.GONE
        layout.findViewById<AppCompatImageView>(R.id.image).visibility = View.GONE
        layout.findViewById<ConstraintLayout>(R.id.player_controls).visibility = View.GONE

        val media = mediaItems[position]
        // Pages whose type or url is null skip both the media setup and the page click listener.
        media.type?.let { mediaType ->
            if (media.url != null) {
                when (mediaType) {
                    MediaType.image -> {
                        val imageView = layout.findViewById<AppCompatImageView>(R.id.image)
                        imageView.visibility = View.VISIBLE
                        // Picasso decodes to 720 by 720 and crops the centre, so wide or tall
                        // images lose their edges.
                        Picasso.get().load(media.url).resize(720, 720).centerCrop().into(imageView)

                        val fullscreen = layout.findViewById<AppCompatImageView>(R.id.fullscreen)
                        fullscreen.setOnClickListener {
                            // The click is reported only after the animation ends, with null
                            // player state.
                            ViewEffects.animator.animate(fullscreen, null, null, onAnimationEnd = {
                                val playerView = fullscreen.findViewById<PlayerView>(R.id.video)
                                playerView?.player
                                onMediaItemClickListener.onItemClicked(position, null, null)
                            })
                        }
                    }
                    MediaType.video -> {
                        //load poster
                        val imageView = layout.findViewById<AppCompatImageView>(R.id.image)
                        imageView.visibility = View.VISIBLE
                        media.poster?.let {
                            Picasso.get().load(it).resize(720, 720).centerCrop().into(imageView)
                        }

                        layout.findViewById<ConstraintLayout>(R.id.player_controls).visibility = View.VISIBLE

                        val playerView = layout.findViewById<PlayerView>(R.id.video)
                        var lastClickTime = 0L
                        // a double tap within 200 ms opens the item
                        playerView.setOnClickListener {
                            // Example: taps at 1000 ms and 1150 ms differ by 150, under 200, so
                            // the second tap reports the click; lastClickTime updates on every
                            // tap, so a third tap at 1300 ms reports again.
                            if (System.currentTimeMillis()-lastClickTime < 200) {
                                onMediaItemClickListener.onItemClicked(position, playerView.player?.currentPosition, playerView.player?.isPlaying)
                            }
                            lastClickTime = System.currentTimeMillis()
                        }

                        val fullscreen = layout.findViewById<AppCompatImageView>(R.id.fullscreen)
                        fullscreen.setOnClickListener {
                            ViewEffects.animator.animate(fullscreen, null, null, onAnimationEnd = {
                                onMediaItemClickListener.onItemClicked(position, playerView.player?.currentPosition, playerView.player?.isPlaying)
                            })
                        }

                        // The video view is left hidden, so the page shows the poster image and
                        // the controls.
                        playerView.visibility = View.GONE
                    }
                    else -> {
                    }
                }
                layout.setOnClickListener {
                    AppLogger.debug(TAG, "clicked on $position")
                    onMediaItemClickListener.onItemClicked(position, null, null)
                }
            }
        }

        container.addView(layout)
        // The check keeps later pages from calling onReady again.
        if (!hasNotifiedReady) {
            hasNotifiedReady = true
            onReadyListener.onReady()
        }

        return layout
    }

    override fun isViewFromObject(view: View, o: Any): Boolean {
        return view == o
    }

    fun finalize() {
    }
}
