/*
 * Does nothing when invoked; fits anywhere a () -> Unit callback is required.
 */
package app.profile.view

internal object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
