/*
 * Runnable that animates a text view out through ViewEffects.animateOut, passing NoOpAction3 as
 * the callback.
 */
package app.profile.view

import androidx.appcompat.widget.AppCompatTextView
import app.media.ViewEffects

class PostHideRunnable(private val view: AppCompatTextView) : Runnable {
    override fun run() {
        ViewEffects.animateOut(view, NoOpAction3)
    }
}
