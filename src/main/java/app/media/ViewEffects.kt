package app.media

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.view.View
import androidx.appcompat.widget.AppCompatImageView

/**
 * Small view animations shared by the screens. Callers reach the same object directly, as
 * ViewEffects.animator or ViewEffects.effects, as INSTANCE from Java, and through ClickFeedback
 * from Java with an Int duration. An end callback runs once its animation ends or is cancelled.
 * A hide ends with the view INVISIBLE and its alpha and scale back at 1, so setting it VISIBLE
 * later shows it whole.
 */
object ViewEffects {

    private const val DURATION = 200L
    private const val PRESS_SCALE = 0.85f

    val animator: ViewEffects
        get() = this

    val effects: ViewEffects
        get() = this

    object ClickFeedback {
        @JvmStatic
        fun animateClick(view: View, scale: Float, duration: Int, onAnimationEnd: () -> Unit) {
            ViewEffects.animateClick(view, scale, duration.toLong(), onAnimationEnd)
        }
    }

    /**
     * Presses the view down to scale (0.85 when null) and back to 1 within duration (200 ms when
     * null), then calls onAnimationEnd.
     */
    fun animate(view: View, scale: Float?, duration: Long?, onAnimationEnd: () -> Unit) {
        startWithEnd(scaleAnimator(view, 1f, scale ?: PRESS_SCALE, 1f), duration ?: DURATION, onAnimationEnd)
    }

    fun animateClick(view: View, scale: Float?, duration: Long?, onAnimationEnd: () -> Unit) =
        animate(view, scale, duration, onAnimationEnd)

    fun clickBounce(view: View, scale: Float?, duration: Long?, onAnimationEnd: () -> Unit) =
        animate(view, scale, duration, onAnimationEnd)

    fun scale(view: View, scale: Float?, duration: Long?, onAnimationEnd: () -> Unit) =
        animate(view, scale, duration, onAnimationEnd)

    fun animatePress(view: View, scale: Float, duration: Long?, onAnimationEnd: () -> Unit) =
        animate(view, scale, duration, onAnimationEnd)

    fun press(view: View, scale: Float = PRESS_SCALE, duration: Int = DURATION.toInt(), onAnimationEnd: () -> Unit = {}) =
        animate(view, scale, duration.toLong(), onAnimationEnd)

    fun pressScale(view: View, scale: Float) = animate(view, scale, null) {}

    fun reduceOnTouch(view: View, scale: Float) = animate(view, scale, null) {}

    /**
     * Presses the view to scale, then shrinks it to nothing and calls onAnimationEnd; the view is
     * left at scale 0.
     */
    fun reduceToZeroOnTouch(view: View, scale: Float, duration: Long?, onAnimationEnd: () -> Unit) {
        startWithEnd(scaleAnimator(view, 1f, scale, 0f), duration ?: DURATION, onAnimationEnd)
    }

    /**
     * Shakes the view sideways, for a tap that is not allowed.
     */
    fun animateDenied(view: View) {
        startWithEnd(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, 12f, -12f, 8f, -8f, 0f), 300L) {}
    }

    /**
     * Grows the view to 1.2 and back, count times, each taking duration.
     */
    fun pulse(view: View, count: Int, duration: Long, onAnimationEnd: () -> Unit) {
        val pulse = scaleAnimator(view, 1f, 1.2f, 1f)
        pulse.repeatCount = count - 1
        startWithEnd(pulse, duration, onAnimationEnd)
    }

    fun pulse(view: View, onAnimationEnd: () -> Unit) = pulse(view, 1, DURATION, onAnimationEnd)

    fun bounce(view: View, onAnimationEnd: () -> Unit) = pulse(view, 1, DURATION, onAnimationEnd)

    /**
     * Scales the view from its current scale up to 1.
     */
    fun scaleIn(view: View, onAnimationEnd: () -> Unit) {
        startWithEnd(scaleAnimator(view, 1f), DURATION, onAnimationEnd)
    }

    /**
     * Fades in from alpha 0 after making the view VISIBLE, or fades out and hides it.
     */
    fun animateVisibility(visible: Boolean, view: View, duration: Long?, onAnimationEnd: () -> Unit) {
        if (visible) {
            view.visibility = View.VISIBLE
            startWithEnd(ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f), duration ?: DURATION, onAnimationEnd)
        } else {
            startWithEnd(ObjectAnimator.ofFloat(view, View.ALPHA, 0f), duration ?: DURATION) {
                hide(view)
                onAnimationEnd()
            }
        }
    }

    fun fade(visible: Boolean, view: View, duration: Int = DURATION.toInt(), onAnimationEnd: () -> Unit = {}) =
        animateVisibility(visible, view, duration.toLong(), onAnimationEnd)

    /**
     * Grows the view from its current scale to 1 while fading it in; its visibility is left as it
     * is.
     */
    fun fade(view: View, onAnimationEnd: () -> Unit) = growIn(view, DURATION, onAnimationEnd)

    fun fadeView(visible: Boolean, view: View) = fade(visible, view)

    fun fadeVisibility(visible: Boolean, view: View) = fade(visible, view)

    fun setVisibleAnimated(visible: Boolean, view: View) = fade(visible, view)

    fun setBadgeVisible(visible: Boolean, view: View) = scaleVisibility(visible, view, DURATION) {}

    fun showAnimated(view: View, onAnimationEnd: () -> Unit) = scaleVisibility(true, view, DURATION, onAnimationEnd)

    fun hideAnimated(view: View, onAnimationEnd: () -> Unit) = scaleVisibility(false, view, DURATION, onAnimationEnd)

    fun animateOut(view: View, onAnimationEnd: () -> Unit) = scaleVisibility(false, view, DURATION, onAnimationEnd)

    fun animateCircle(visible: Boolean, view: View, duration: Long?, onAnimationEnd: () -> Unit) =
        scaleVisibility(visible, view, duration ?: DURATION, onAnimationEnd)

    /**
     * Fades the view out, calls onFadedOut (where the caller swaps what it shows) and fades it in
     * again.
     */
    fun crossfade(view: View, onFadedOut: () -> Unit) {
        startWithEnd(ObjectAnimator.ofFloat(view, View.ALPHA, 0f), DURATION / 2) {
            onFadedOut()
            startWithEnd(ObjectAnimator.ofFloat(view, View.ALPHA, 1f), DURATION / 2) {}
        }
    }

    /**
     * Dims the view and brings it back, twice.
     */
    fun twinkle(view: View, onAnimationEnd: () -> Unit) {
        startWithEnd(ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.3f, 1f, 0.3f, 1f), 4 * DURATION, onAnimationEnd)
    }

    /**
     * Blends the image tint from one colour to the other.
     */
    fun tint(view: AppCompatImageView, fromColor: Int, toColor: Int) {
        val tint = ValueAnimator.ofArgb(fromColor, toColor)
        tint.addUpdateListener { view.imageTintList = ColorStateList.valueOf(it.animatedValue as Int) }
        startWithEnd(tint, DURATION) {}
    }

    /**
     * Runs onLayout once the view's pending layout pass is done.
     */
    fun runAfterLayout(view: View, onLayout: () -> Unit) {
        view.post { onLayout() }
    }

    /**
     * Makes a tap on the view play the press animation, then run onTap.
     */
    fun applyTapEffect(view: View, onTap: () -> Unit) {
        view.setOnClickListener { animate(it, null, null, onTap) }
    }

    /**
     * Shows the view growing from nothing, or shrinks it away and hides it.
     */
    private fun scaleVisibility(visible: Boolean, view: View, duration: Long, onAnimationEnd: () -> Unit) {
        if (visible) {
            view.visibility = View.VISIBLE
            view.scaleX = 0f
            view.scaleY = 0f
            growIn(view, duration, onAnimationEnd)
        } else {
            startWithEnd(ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f)), duration) {
                hide(view)
                onAnimationEnd()
            }
        }
    }

    private fun growIn(view: View, duration: Long, onAnimationEnd: () -> Unit) {
        view.alpha = 0f
        startWithEnd(ObjectAnimator.ofPropertyValuesHolder(view,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f),
            PropertyValuesHolder.ofFloat(View.ALPHA, 1f)), duration, onAnimationEnd)
    }

    private fun hide(view: View) {
        view.visibility = View.INVISIBLE
        view.alpha = 1f
        view.scaleX = 1f
        view.scaleY = 1f
    }

    private fun scaleAnimator(view: View, vararg values: Float): ObjectAnimator =
        ObjectAnimator.ofPropertyValuesHolder(view,
            PropertyValuesHolder.ofFloat(View.SCALE_X, *values),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, *values))

    private fun startWithEnd(animator: Animator, duration: Long, onAnimationEnd: () -> Unit) {
        animator.duration = duration
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                onAnimationEnd()
            }
        })
        animator.start()
    }
}
