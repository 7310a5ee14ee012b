package app.feed.adapter

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.media.ViewEffects
import rocks.castl.castl.restclient.mobileapi.data.Post

/**
 * Plays the scale animation on the text view, then passes the position to
 * the adapter's actions.
 */
class CounterTapListener(
    private val rolloverTextView: AppCompatTextView,
    starParent: ConstraintLayout,
    private val adapter: StageAdapter,
    post: Post,
    private val starPosition: Int,
) : View.OnClickListener {

    /**
     * starPosition is fixed when the listener is built and is passed on unchanged.
     */
    override fun onClick(view: View) {
        ViewEffects.animator.scale(rolloverTextView, null, null) {
            adapter.actions().openChallengeDetails(starPosition)
        }
    }
}
