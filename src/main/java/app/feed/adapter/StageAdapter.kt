package app.feed.adapter

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.auth.AppLogger
import app.media.CircleImage
import app.media.ViewEffects
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import kotlin.jvm.internal.Ref
import rocks.castl.castl.R
import rocks.castl.castl.model.api.Profile
import rocks.castl.castl.restclient.CastlRestClient
import rocks.castl.castl.restclient.mobileapi.data.Post
import rocks.castl.castl.restclient.mobileapi.data.ProfileMinimal

class StageAdapter {

    private var presenter: StagePresenter? = null

    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Maps a position to the comment count still waiting to be applied. It is a plain HashMap,
     * read by a runnable that runs on the main looper through handler.
     */
    private val pendingCommentCountUpdates: MutableMap<Int, Int> = HashMap()

    /**
     * Must be called before any listener or span fires. Every click path dereferences presenter
     * with !! and throws while it is null.
     */
    fun setPresenter(presenter: StagePresenter) {
        this.presenter = presenter
    }

    /**
     * Collapses the ad container when loading fails and shows it once an ad is loaded
     */
    internal class BannerAdListener(private val adView: AdView, private val layoutParams: RecyclerView.LayoutParams, private val container: ConstraintLayout) : AdListener() {

        override fun onAdClosed() {
            AppLogger.debug(TAG, "onAdClosed")
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            // A failed ad collapses the row to zero height and zero margins, so it takes no space
            // in the list.
            val params = container.layoutParams as RecyclerView.LayoutParams
            params.height = 0
            params.setMargins(0, 0, 0, 0)
            // Assigning layoutParams back requests a layout, which mutating the object alone would
            // not do.
            container.layoutParams = params
            adView.visibility = View.GONE
        }

        override fun onAdLoaded() {
            val params = container.layoutParams as RecyclerView.LayoutParams
            val context = adView.context
            val resources = context.resources
            // Converts 32dp to pixels for the current density; at density 2.0 this gives 64px.
            val topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, resources.displayMetrics).toInt()
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            params.setMargins(0, topMargin, 0, 0)
            container.layoutParams = params
            adView.visibility = View.VISIBLE
        }

        override fun onAdOpened() {
            AppLogger.debug(TAG, "onAdOpened")
        }

        override fun onAdClicked() {
            AppLogger.debug(TAG, "onAdClicked")
        }
    }

    /**
     * Sets a loaded bitmap as circle image and drops itself from the kept targets
     */
    internal class BitmapLoadCallback(private val targets: MutableList<Target>, private val imageView: AppCompatImageView, private val borderColor: Int, private val borderWidth: Float) : Target {

        fun finalize() {
            AppLogger.debug(TAG, "finalize " + this)
        }

        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
            // The targets list keeps this callback reachable until a result arrives. Removing it
            // on both failure and success lets it be released.
            targets.remove(this)
        }

        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
            // A null bitmap leaves the current image untouched.
            if (bitmap != null) {
                imageView.setImageBitmap(CircleImage.createCircleBitmap(bitmap, borderColor, borderWidth, null))
            }
            targets.remove(this)
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
    }

    class ProfileMentionSpan(private val profile: ProfileMinimal, private val position: Int, private val text: String, private val builder: SpannableStringBuilder, private val container: ConstraintLayout, private val adapter: StageAdapter, private val i: Int, private val post: Post, private val viewHolder: PostViewHolder) : ClickableSpan() {

        override fun onClick(widget: View) {
            adapter.presenter!!.navigateToProfile(profile.getId())
        }
    }

    class IdMentionSpan(private val id: Long, private val position: Int, private val text: String, private val builder: SpannableStringBuilder, private val container: ConstraintLayout, private val adapter: StageAdapter, private val i: Int, private val post: Post, private val viewHolder: PostViewHolder) : ClickableSpan() {

        override fun onClick(widget: View) {
            adapter.presenter!!.navigateToProfile(id)
        }
    }

    internal class HashtagSpan(private val tag: String, private val builder: SpannableStringBuilder, private val container: ConstraintLayout, private val adapter: StageAdapter, private val position: Int, private val post: Post, private val viewHolder: PostViewHolder) : ClickableSpan() {

        override fun onClick(widget: View) {
            adapter.presenter!!.startSearchByTag(position, tag)
        }
    }

    class ProfileClickListener(private val post: Post, private val container: ConstraintLayout, private val adapter: StageAdapter, private val position: Int, private val item: Post, private val viewHolder: PostViewHolder) : View.OnClickListener {
        override fun onClick(v: View) {
            ViewEffects.animateClick(v, null, null) {
                // When the post has no profile, 0 is passed as the id.
                adapter.presenter!!.navigateToProfile(post.getProfile()?.getId() ?: 0L)
            }
        }
    }

    internal class PositionClickListener(private val view: AppCompatImageView, private val post: Post, private val container: ConstraintLayout, private val adapter: StageAdapter, private val wows: Int, private val links: Post, private val video: PostViewHolder) : View.OnClickListener {

        override fun onClick(v: View) {
            adapter.presenter!!.visit(wows)
        }
    }

    /**
     * Own posts only get an animation on long press
     */
    internal class LongPressListener(private val imageView: AppCompatImageView, private val container: ConstraintLayout, private val adapter: StageAdapter, private val links: Post, private val video: Boolean, private val wows: Int) : View.OnLongClickListener {
        override fun onLongClick(v: View): Boolean {
            val profile = links.getProfile()
            // Long-pressing your own post only plays the denied animation. Both branches return
            // true, so the long press is always consumed.
            if (profile != null && profile.getId() == CastlRestClient.getInstance().getOwnProfileId()) {
                ViewEffects.animateDenied(imageView)
                return true
            }
            adapter.presenter!!.showMakemoji(wows)
            return true
        }
    }

    internal class CommentSendClickListener(private val sendButton: AppCompatImageView, private val container: ConstraintLayout, private val builder: Ref.ObjectRef<*>, private val i: Ref.ObjectRef<*>, private val bitmap: Ref.ObjectRef<*>, private val adapter: StageAdapter, private val viewHolder: PostViewHolder, private val position: Int) : View.OnClickListener {

        override fun onClick(v: View) {
            val text = container.findViewById<View>(R.id.comment) as AppCompatEditText
            // A blank or empty field sends nothing and plays no sound.
            if (!text.text.isNullOrBlank()) {
                ViewEffects.animateClick(v, 0.85f, null) { }
                val mp = MediaPlayer.create(sendButton.context, R.raw.chat_send)
                // MediaPlayer.create can return null, so the sound is simply skipped then. The
                // player is released once it completes.
                if (mp != null) mp.setOnPreparedListener { mediaPlayer -> mediaPlayer.start() }
                if (mp != null) mp.setOnCompletionListener { mediaPlayer -> mediaPlayer.release() }
                // Each "@" plus trimmed display name becomes "@{{id}}". For example, "hi @Ann "
                // with id 5 becomes "hi @{{5}}".
                var msg = (container.findViewById<View>(R.id.comment) as AppCompatEditText).text.toString()
                // replace mentioned display names with their profile placeholders
                for (profile in viewHolder.getMentionsContacts()) {
                    msg = msg.replace("@" + profile.getDisplayName().trim(), "@{{" + profile.getId() + "}}")
                }

                adapter.presenter!!.createComment(position, msg)

                val textField = container.findViewById<View>(R.id.comment) as AppCompatEditText
                textField.setText(null)
                // Mentions are cleared after sending so they do not carry over into the next
                // comment's replacement.
                viewHolder.getMentionsContacts().clear()
                viewHolder.getMentionsText().clear()
                container.findViewById<AppCompatEditText>(R.id.comment).clearFocus()
            }
        }
    }

    internal class ItemClickListener(private val view: Post, private val container: ConstraintLayout, private val adapter: StageAdapter, private val video: Int, private val links: Post, private val wows: PostViewHolder) : View.OnClickListener {

        override fun onClick(v: View) {
            adapter.presenter!!.openPost(video)
        }

    }

    class PostClickListener(private val container: ConstraintLayout, private val adapter: StageAdapter, private val video: Int, private val post: Post, private val viewHolder: PostViewHolder) : View.OnClickListener {

        override fun onClick(v: View) {
            // Only the open-url button animates before opening; any other view opens the post at
            // once.
            if (v.id == R.id.reference_post_url_open) {
                ViewEffects.animateClick(v, null, null) {
                    adapter.presenter!!.openPost(video)
                }
            } else {
                adapter.presenter!!.openPost(video)
            }
        }
    }

    /**
     * Handles the updates in the pending queue
     */
    private class PendingUpdatesRunnable internal constructor(private val adapter: StageAdapter) : Runnable {

        /**
         * Drops any other queued run of this runnable, so one pass flushes every pending count and
         * a later duplicate post does not run again.
         */
        override fun run() {

            adapter.handler.removeCallbacks(this)

            for ((key, value) in adapter.pendingCommentCountUpdates.entries) {

                if (value != 0) {
                    adapter.presenter!!.updateCommentCount(key, value)

                    // Resets to 0 instead of removing the key, because only writing a value into
                    // an existing key keeps the entry iteration valid. A zero entry means nothing
                    // is pending and is skipped on the next pass.
                    adapter.pendingCommentCountUpdates[key] = 0
                }
            }
        }
    }

    class PostViewHolder {

        private val mentionsContacts: MutableList<Profile> = ArrayList()
        private val mentionsText: MutableList<String> = ArrayList()

        /**
         * Returns the list of profiles mentioned in the comment
         * @return the list of [Profile]
         */
        fun getMentionsContacts(): MutableList<Profile> {
            return mentionsContacts
        }

        /**
         * Returns the list of Strings in the mentions
         * @return the list of mentions as string
         */
        fun getMentionsText(): MutableList<String> {
            return mentionsText
        }

        class MediaPagerAttachListener : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View?) {
                AppLogger.debug(TAG, "attached " + v?.tag + ' ' + this)
            }

            override fun onViewDetachedFromWindow(v: View?) {
                AppLogger.debug(TAG, "detachted " + v?.tag + ' ' + this)
                val mediaPager = v?.findViewById<ViewPager>(R.id.media_pager)

                val adapter = mediaPager?.adapter
                if (adapter is GalleryAdapter) {
                    val oldVideo = adapter.exoPlayer
                    if (oldVideo != null) {
                        AppLogger.debug(TAG, "current volume " + oldVideo.playWhenReady + " " + oldVideo.volume)
                        // Fade out the player's volume
                        val fader = ValueAnimator.ofFloat(1.0f, 0f)
                        fader.duration = 500
                        fader.addListener(VolumeFadeListener(oldVideo))
                        fader.addUpdateListener(VolumeUpdateListener(oldVideo))
                        fader.start()
                    }
                }
            }
        }

        private class VolumeFadeListener constructor(private val videos: SimpleExoPlayer) : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {

            }

            override fun onAnimationEnd(animator: Animator) {
                // setVolume gets 1 back at the end, so the next start does not begin at the faded
                // level. A cancelled fade does neither step.
                videos.setPlayWhenReady(false)
                videos.setVolume(1f)
            }

            override fun onAnimationCancel(animator: Animator) {

            }

            override fun onAnimationRepeat(animator: Animator) {

            }
        }

        private class VolumeUpdateListener constructor(private val friends: SimpleExoPlayer) : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                AppLogger.debug(TAG, "set volume from " + friends.volume + " to " + valueAnimator.animatedValue)
                // A non-Float animated value is treated as 0.
                friends.setVolume((valueAnimator.animatedValue as? Float) ?: 0f)
            }
        }
    }

    private class AdapterObserver : RecyclerView.AdapterDataObserver() {
        @Synchronized
        override fun onChanged() {
            super.onChanged()
        }
    }

    /**
     * Keeps the text view horizontally centered on the given x position
     */
    internal class CenterOnLayoutListener(private val textView: AppCompatTextView, private val centerX: Int) : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            // Runs again on every layout because the width changes with the text. Integer halving
            // applies: with centerX 200 and width 81, x becomes 160.
            textView.x = centerX.toFloat() - textView.width / 2
        }
    }

    internal class FloatAnimationListener (private val textView: AppCompatTextView, private val startY: Int, private val distance: Int) : ValueAnimator.AnimatorUpdateListener {

        override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
            val v = valueAnimator.animatedValue as Float

            // vertical movement
            textView.translationY = (startY - distance * 8 * v)

            // fade out including acceleration
            textView.alpha = 1f - 1f * v * v * v

            // scale down
            val s = 1f - 1f * 0.5f * v * v * v
            textView.scaleX = s
            textView.scaleY = s
        }
    }

    internal object NoOpAction : Function0<Unit> {
        override fun invoke() {
        }
    }

    companion object {
        private val TAG: String = StageAdapter::class.java.simpleName
    }

}
