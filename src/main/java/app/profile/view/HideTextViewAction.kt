/*
 * Callback that sets the given text view to GONE when invoked.
 */
package app.profile.view

import android.view.View
import androidx.appcompat.widget.AppCompatTextView

class HideTextViewAction(private val view: AppCompatTextView) : () -> Unit {
    override fun invoke() {
        view.visibility = View.GONE
    }
}
