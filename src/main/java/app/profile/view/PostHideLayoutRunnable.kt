/*
 * Runnable that animates a layout out through ViewEffects.animateOut, passing NoOpAction4 as the
 * callback.
 */
package app.profile.view

import androidx.constraintlayout.widget.ConstraintLayout
import app.media.ViewEffects

class PostHideLayoutRunnable(private val layout: ConstraintLayout) : Runnable {
    override fun run() {
        ViewEffects.animateOut(layout, NoOpAction4)
    }
}
