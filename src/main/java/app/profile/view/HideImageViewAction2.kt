/*
 * Callback that sets the given image view to GONE when it is invoked.
 */
package app.profile.view

import android.view.View
import androidx.appcompat.widget.AppCompatImageView

class HideImageViewAction2(private val view: AppCompatImageView) : () -> Unit {
    override fun invoke() {
        view.visibility = View.GONE
    }
}
