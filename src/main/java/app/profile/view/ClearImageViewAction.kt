/*
 * Callback that sets the given image view to GONE and then removes its drawable.
 */
package app.profile.view

import android.view.View
import android.widget.ImageView

class ClearImageViewAction(private val view: ImageView) : () -> Unit {
    override fun invoke() {
        view.visibility = View.GONE
        view.setImageDrawable(null)
    }
}
