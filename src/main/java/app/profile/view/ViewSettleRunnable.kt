package app.profile.view

import androidx.appcompat.widget.AppCompatTextView
import app.media.ViewEffects

class ViewSettleRunnable internal constructor(private val view: AppCompatTextView) :
    Runnable {
    /**
     * Hands the text view to runAfterLayout with an empty callback.
     */
    override fun run() {
        ViewEffects.animator.runAfterLayout(view) { }
    }
}
