/*
 * Sets the wrapped image view to GONE when invoked, so it is hidden and takes no layout space.
 */
package rocks.castl.castl

import android.view.View
import androidx.appcompat.widget.AppCompatImageView

class ImageViewHiderTwo(private val view: AppCompatImageView) : Function0<Unit> {
    override fun invoke() {
        hideView()
    }

    private fun hideView() {
        view.visibility = View.GONE
    }
}
