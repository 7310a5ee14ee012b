/*
 * Handles one star tap on a post. The count lives in the adapter's starCounts, keyed by
 * starPosition. Each tap adds a new badge view to starParent, which StageAdapter's
 * CenterOnLayoutListener and FloatAnimationListener position and move, and ParticleAnimator draws
 * the bursts. The adapter's handler and hideRunnable are shared, so rapid taps keep restarting one
 * 500 ms delay.
 */
package app.feed.adapter

import android.animation.ValueAnimator
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.auth.ParticleAnimator
import app.feed.adapter.StageAdapter.CenterOnLayoutListener
import app.feed.adapter.StageAdapter.FloatAnimationListener
import app.media.ViewEffects
import rocks.castl.castl.R
import rocks.castl.castl.restclient.CastlRestClient
import rocks.castl.castl.restclient.mobileapi.data.Post

/**
 * Adds a star to a post: increments the cached count, shows the count in an
 * animated star badge, fires star particles (a second, coloured burst when the
 * post has active star-double profiles) and, on every fifth star, a larger
 * burst with the star click sound. Then reschedules the adapter's delayed
 * runnable and plays a scale animation on the tapped view.
 *
 * Tapping the star of one's own post only plays the press animation.
 */
class StarTapListener(
    private val starImageView: AppCompatImageView,
    private val starParent: ConstraintLayout,
    private val adapter: StageAdapter,
    private val post: Post,
    dontAllowOwnStar: Boolean,
    private val starPosition: Int,
) : View.OnClickListener {

    /**
     * view is the tapped view and is used only for the final scale; the badge and particles are
     * placed relative to starImageView.
     */
    override fun onClick(view: View) {
        // Own posts can't be starred; the tap only plays the press animation.
        if (post.profile?.id == CastlRestClient.getInstance().ownProfileId) {
            ViewEffects.animator.press(starImageView)
            return
        }
        // A missing entry counts as 0, so the first tap stores 1. The map is read again below for
        // the badge text and the every-fifth check.
        adapter.starCounts()[starPosition] = (adapter.starCounts()[starPosition] ?: 0) + 1

        val rolloverTextView = AppCompatTextView(starImageView.context)
        val starLocation = intArrayOf(0, 0)
        val starParentLocation = intArrayOf(0, 0)
        starImageView.getLocationOnScreen(starLocation)
        starParent.getLocationOnScreen(starParentLocation)
        // The star's centre in starParent coordinates: a star at screen x 300 in a parent at x
        // 100, with width 48, gives 300 - 100 + 24 = 224.
        val startX = (starLocation[0] - starParentLocation[0]) + (starImageView.width / 2)
        val startY = (starLocation[1] - starParentLocation[1]) + (starImageView.height / 2)
        rolloverTextView.layoutParams =
            ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
        rolloverTextView.gravity = Gravity.CENTER
        rolloverTextView.background = starImageView.resources.getDrawable(R.drawable.ic_star, null)
        // 12 dp is converted to pixels and truncated, so a density of 2.75 gives 33 px. The same
        // value is the badge padding and goes to the float animation.
        val padding =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                12f,
                starImageView.context.resources.displayMetrics
            ).toInt()
        rolloverTextView.setPadding(padding, padding, padding, padding)
        rolloverTextView.setTextColor(starImageView.resources.getColor(R.color.colorSecondary))
        rolloverTextView.textSize = 12f
        // Resources.getFont needs API 26, so older devices get the current typeface in bold.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            rolloverTextView.typeface = starImageView.resources.getFont(R.font.nunito_sans_black)
        } else {
            rolloverTextView.setTypeface(rolloverTextView.typeface, Typeface.BOLD)
        }
        rolloverTextView.text = adapter.starCounts()[starPosition].toString()
        starParent.addView(rolloverTextView)
        // The badge's size is only known after layout, so centring it on startX is left to the
        // layout listener.
        rolloverTextView.addOnLayoutChangeListener(CenterOnLayoutListener(rolloverTextView, startX))
        val valueAnimator = ValueAnimator.ofFloat(0f, 1f)
        val decelerateInterpolator = AccelerateDecelerateInterpolator()
        valueAnimator.interpolator = decelerateInterpolator
        // The 0 to 1 fraction runs for 500 ms, the same as the hideRunnable delay below.
        valueAnimator.duration = 500
        // The star's top within its own parent is the start offset for the float animation.
        val starYInitialOffset = starImageView.top
        val rolloverPadding = padding
        valueAnimator.addUpdateListener(FloatAnimationListener(rolloverTextView, starYInitialOffset, rolloverPadding))
        valueAnimator.start()
        ParticleAnimator.shootStar(starImageView.context, starParent, startX, startY, null)
        // A null starDouble or null id list counts as 0, so only the plain burst fires.
        val numbColabs = post.starDouble?.activeProfileIds?.size ?: 0
        if (numbColabs > 0) {
            ParticleAnimator.shootStar(
                starImageView.context,
                starParent,
                startX,
                startY,
                starImageView.context.getColor(R.color.colorSecondary)
            )
        }
        // True on counts 5, 10, 15 and so on: a ninth tap stores 10, and 10 % 5 == 0.
        val isExplosion = (adapter.starCounts()[starPosition] ?: 0) % 5 == 0
        if (isExplosion) {
            ParticleAnimator.starExplosion(starImageView.context, starParent, adapter.starCounts()[starPosition] ?: 0, startX, startY)
            // create can return null, so each call on the player is guarded.
            val mediaPlayer = MediaPlayer.create(starImageView.context, R.raw.star_click)
            mediaPlayer?.setOnPreparedListener(StartPlaybackListenerAlt)
            mediaPlayer?.setOnCompletionListener(ReleasePlayerListenerAlt)
            mediaPlayer?.start()
        }
        // Removing before posting keeps at most one pending hideRunnable, so the delay counts from
        // the latest tap.
        adapter.handler().removeCallbacks(adapter.hideRunnable())
        adapter.handler().postDelayed(adapter.hideRunnable(), 500)
        // NoOpAction leaves nothing to run after the scale animation.
        ViewEffects.animator.scale(view, 0.85f, null, StageAdapter.NoOpAction)
    }
}
