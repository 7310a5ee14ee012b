/*
 * A function object that returns without doing anything when called.
 */
package app.profile.view

internal object NoOpFunction : () -> Unit {
    override fun invoke() {
    }
}
