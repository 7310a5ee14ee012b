package app.feed.adapter

import android.view.View
import app.media.ViewEffects
import rocks.castl.castl.restclient.mobileapi.data.Post

/** Plays the scale animation on the tapped view, then calls the adapter's actions. */
class ResetTapListener(
    entry: Set<Long>,
    i: Int,
    private val adapter: StageAdapter,
    post: Post,
    holder: StageAdapter.PostViewHolder,
) : View.OnClickListener {

    /**
     * Same action as ReloadTapListener, but this one scales the tapped view.
     */
    override fun onClick(view: View) {
        ViewEffects.animator.scale(view, null, null) {
            adapter.actions().openCastlChief()
        }
    }
}
