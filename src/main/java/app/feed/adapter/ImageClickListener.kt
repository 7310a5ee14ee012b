package app.feed.adapter

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import app.media.ViewEffects
import rocks.castl.castl.restclient.mobileapi.data.Post

/**
 * Animates imageView rather than the clicked view v.
 */
class ImageClickListener(
    private val imageView: AppCompatImageView,
    private val adapter: StageAdapter,
    post: Post,
    private val position: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        // The call that opens the link is passed to the animator as its callback, not made
        // directly in onClick.
        ViewEffects.animator.animate(imageView, null, null, object : () -> Unit {
            override fun invoke() {
                adapter.actions().openPostUrl(position)
            }
        })
    }

}
