package app.feed.adapter

import androidx.appcompat.widget.AppCompatImageView
import app.media.ViewEffects

/** Scales a star of the emoji overlay in from the scale 0 that setupStars gives it. */
class StarStartRunnable(private val star: AppCompatImageView) : Runnable {
    override fun run() {
        ViewEffects.effects.scaleIn(star, EmptyAction)
    }
}
