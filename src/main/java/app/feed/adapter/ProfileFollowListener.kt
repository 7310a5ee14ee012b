package app.feed.adapter

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import app.media.ViewEffects
import rocks.castl.castl.restclient.mobileapi.data.Post
import rocks.castl.castl.restclient.mobileapi.data.ProfileMinimal

/**
 * Plays the scale animation on the tapped view, then passes the profile id to
 * the adapter's actions.
 */
class ProfileFollowListener(
    private val profile: ProfileMinimal,
    i: Int,
    starParent: ConstraintLayout,
    entry: Set<Long>,
    position: Int,
    private val adapter: StageAdapter,
    post: Post,
    holder: StageAdapter.PostViewHolder,
) : View.OnClickListener {

    /**
     * The profile id is the one captured when the listener was built. The call passes it only
     * after the scale animation.
     */
    override fun onClick(view: View) {
        ViewEffects.animator.scale(view, null, null) {
            adapter.actions().showProfileById(profile.id)
        }
    }
}
