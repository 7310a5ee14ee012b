/*
 * Opens a post's overflow menu. The tapped button plays a ViewEffects animation with an empty end
 * callback, and a PopupMenu is inflated. Each item is shown or hidden according to the post's
 * author and the active profile. A chosen item passes the stored position to the adapter's
 * actions, which do the editing, recommending, deleting or reporting.
 */
package app.feed.adapter

import android.view.View
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import app.media.ViewEffects
import rocks.castl.castl.R
import rocks.castl.castl.restclient.CastlRestClient
import rocks.castl.castl.restclient.mobileapi.data.Post

class PostMenuClickListener(
    private val layout: ConstraintLayout,
    private val adapter: StageAdapter,
    private val post: Post,
    private val position: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        ViewEffects.animator.animate(v, null, null, PostMenuAnimationEnd)
        val popupMenu = PopupMenu(layout.context, v)
        popupMenu.inflate(R.menu.post_menu)
        with(popupMenu.menu) {
            for (i in 0 until size()) {
                val item = getItem(i)
                when (item.itemId) {
                    // Edit shows only when the author's id equals the active profile's id; two
                    // null ids also compare equal.
                    R.id.edit -> item.isVisible = post.profile?.id == adapter.profileOverview?.id
                    // Delete and report are opposites: an author id that isMandatorOfId accepts
                    // shows delete and hides report. A missing author is checked as -1.
                    R.id.delete -> item.isVisible =
                        CastlRestClient.getInstance().mandators.isMandatorOfId(post.profile?.id ?: -1)
                    R.id.report -> item.isVisible =
                        !CastlRestClient.getInstance().mandators.isMandatorOfId(post.profile?.id ?: -1)
                    // Recommend needs all three: the active profile is not already among the
                    // post's starDouble active ids, that profile is a clan chief, and someone else
                    // wrote the post.
                    R.id.recommend -> item.isVisible =
                        !(post.starDouble?.activeProfileIds?.contains(adapter.profileOverview?.id) ?: false) &&
                                (adapter.profileOverview?.isClanChief == true) &&
                                post.profile?.id != adapter.profileOverview?.id
                }
            }
        }
        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                // .let { true } marks each handled click as consumed; unknown item ids return
                // false.
                R.id.edit -> adapter.actions().openEditPost(position).let { true }
                R.id.recommend -> adapter.actions().showRecommendDialog(position).let { true }
                R.id.delete -> adapter.actions().confirmDeletePost(position).let { true }
                R.id.report -> adapter.actions().showReportDialog(position).let { true }
                else -> false
            }
        }
        popupMenu.show()
    }
}
