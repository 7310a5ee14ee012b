package app.feed.adapter

import android.animation.ValueAnimator
import android.widget.ImageView

/**
 * Moves the floating star copy from its start by dx sideways and dy upwards, turning it by
 * rotation and fading it out as the animation runs from 0 to 1.
 */
class StarUpdateListener(
    private val star: ImageView,
    private val startX: Float,
    private val dy: Int,
    private val startY: Float,
    private val dx: Int,
    private val rotation: Int,
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        val v = valueAnimator.animatedValue as Float
        star.x = startX + dx * v
        star.y = startY - dy * v
        star.rotation = rotation * v
        star.alpha = 1f - v
    }
}
