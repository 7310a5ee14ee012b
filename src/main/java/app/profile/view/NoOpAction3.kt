/*
 * Callback that does nothing; PostHideRunnable passes it to ViewEffects.animateOut.
 */
package app.profile.view

object NoOpAction3 : () -> Unit {
    override fun invoke() {
    }
}
