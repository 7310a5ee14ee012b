/*
 * Placeholder action whose invocation does nothing.
 */
package app.feed.adapter

object SkipAction : () -> Unit {
    override fun invoke() = doNothing()
    private fun doNothing() {
        // no op
    }
}
