/*
 * Callback that does nothing, for places that require a () -> Unit.
 */
package app.profile.view

object NoOpAction2 : () -> Unit {
    override fun invoke() {
    }
}
