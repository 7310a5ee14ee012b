package app.feed.adapter

import android.transition.Fade
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * A tap beside the stars closes the emoji overlay with the fade that setupStars opens it with.
 * Stars already tapped are still sent by the fragment's pending batch.
 */
class EmojiOverlayClickListener(
    private val overlay: ConstraintLayout,
    fragment: StageFragment,
) : View.OnClickListener {

    override fun onClick(v: View) {
        TransitionManager.beginDelayedTransition(overlay.parent as ViewGroup, Fade().addTarget(overlay))
        overlay.visibility = View.INVISIBLE
    }
}
