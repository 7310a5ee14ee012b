package app.profile.view

import android.view.View
import app.media.ViewEffects

class ViewSettleRunnable internal constructor(private val view: View) :
    Runnable {
    /**
     * Hands the view to runAfterLayout with an empty callback.
     */
    override fun run() {
        ViewEffects.animator.runAfterLayout(view) { }
    }
}
