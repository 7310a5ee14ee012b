/*
 * Callback object that performs no work when invoked.
 */
package app.feed.adapter

object SkipCallback : () -> Unit {
    override fun invoke() = doNothing()
    private fun doNothing() {
        // no op
    }
}
