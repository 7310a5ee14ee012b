package app.profile.view

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Hides the layout with GONE, so it also gives up its layout space.
 */
internal class HideLayoutAction(private val layout: ConstraintLayout) : () -> Unit {
    override fun invoke() {
        this.layout.setVisibility(View.GONE)
    }
}
