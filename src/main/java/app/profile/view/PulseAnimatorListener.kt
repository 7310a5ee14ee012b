/*
 * Drives a pulse: as the animated value goes from 0 to 1 the image grows to 1.75 times its size
 * while fading out, e.g. 0.5 gives scale 1.375 and alpha 0.5.
 */
package app.profile.view

import android.animation.ValueAnimator
import androidx.appcompat.widget.AppCompatImageView

internal class PulseAnimatorListener(private val view: AppCompatImageView) :
    ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val progress = animation.getAnimatedValue() as Float
        val scale = 1.0f + progress * 0.75f
        this.view.setScaleX(scale)
        this.view.setScaleY(scale)
        this.view.setAlpha(1 - progress)
    }
}
