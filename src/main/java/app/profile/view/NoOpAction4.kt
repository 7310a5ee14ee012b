/*
 * Callback that does nothing; PostHideLayoutRunnable passes it to ViewEffects.animateOut.
 */
package app.profile.view

object NoOpAction4 : () -> Unit {
    override fun invoke() {
    }
}
