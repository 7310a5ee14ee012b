/*
 * Function object for callers that need an action, where none should happen.
 */
package app.feed.adapter

object IgnoreAction : () -> Unit {
    override fun invoke() = doNothing()
    private fun doNothing() {
        // no op
    }
}
