/*
 * Callback singleton that ignores every call.
 */
package app.feed.adapter

object NoCallback : () -> Unit {
    override fun invoke() = doNothing()
    private fun doNothing() {
        // no op
    }
}
