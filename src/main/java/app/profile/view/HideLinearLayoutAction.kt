/*
 * Callback that sets the given linear layout to GONE when invoked.
 */
package app.profile.view

import android.view.View
import android.widget.LinearLayout

class HideLinearLayoutAction(private val layout: LinearLayout) : () -> Unit {
    override fun invoke() {
        layout.visibility = View.GONE
    }
}
