/*
 * Fades and scales an image view from a single animator: each update sets alpha to the animator's
 * float and sets both scales to that float passed through EaseOut.ease with 3f.
 */
package app.profile.view

import android.animation.ValueAnimator
import androidx.appcompat.widget.AppCompatImageView
import app.media.EaseOut

class ScaleFadeListener constructor(private val view: AppCompatImageView, private val valueAnimator: ValueAnimator) :
    ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        view.alpha = this.valueAnimator.animatedValue as Float
        val scale = EaseOut.ease(this.valueAnimator.animatedValue as Float, 3f)
        view.scaleX = scale
        view.scaleY = scale
    }
}
