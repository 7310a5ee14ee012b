package app.feed.adapter

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import app.media.ViewEffects
import rocks.castl.castl.restclient.mobileapi.data.Post

/**
 * Plays the scale animation on the text view, then passes the position to
 * the adapter's actions.
 */
class DelayedTapListener(
    private val rolloverTextView: AppCompatTextView,
    private val adapter: StageAdapter,
    post: Post,
    dontAllowOwnStar: Boolean,
    showToast: Boolean,
    private val delayedPosition: Int,
    igno: Boolean,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // This is the only tap listener here that passes 200L to scale.
        ViewEffects.animator.scale(rolloverTextView, null, 200L) {
            adapter.actions().openPostComments(delayedPosition)
        }
    }
}
