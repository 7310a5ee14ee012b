package app.feed.adapter

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import app.media.ViewEffects
import rocks.castl.castl.restclient.mobileapi.data.Post

/**
 * Plays the scale animation on the star-double text view, then calls the
 * adapter's actions.
 */
class ReloadTapListener(
    private val rolloverTextView: AppCompatTextView,
    entry: Set<Long>,
    i: Int,
    private val adapter: StageAdapter,
    post: Post,
    holder: StageAdapter.PostViewHolder,
) : View.OnClickListener {

    /**
     * The scale runs on rolloverTextView whichever view was tapped. The view argument may be null
     * and is not used.
     */
    override fun onClick(view: View?) {
        ViewEffects.animator.scale(rolloverTextView, null, null) {
            adapter.actions().openCastlChief()
        }
    }
}
