/*
 * Callback that sets the given constraint layout to GONE when it is invoked.
 */
package app.profile.view

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

class HideLayoutAction(private val layout: ConstraintLayout) : () -> Unit {
    override fun invoke() {
        layout.visibility = View.GONE
    }
}
