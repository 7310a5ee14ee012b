/*
 * Shared empty callback: calling it does nothing and returns Unit.
 */
package app.feed.adapter

object EmptyCallback : () -> Unit {
    override fun invoke() = doNothing()
    private fun doNothing() {
        // no op
    }
}
