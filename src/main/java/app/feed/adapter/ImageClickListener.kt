package app.feed.adapter

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import app.media.ViewEffects

/**
 * Animates imageView rather than the clicked view v.
 */
class ImageClickListener(
    private val imageView: AppCompatImageView,
    private val adapter: StageAdapter,
    private val position: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        // The view-model call is passed to the animator as its callback, not made directly in
        // onClick.
        ViewEffects.animator.animate(imageView, null, null, object : () -> Unit {
            override fun invoke() {
                adapter.stageViewModel.onImageClicked(position)
            }
        })
    }

}
