/*
 * No-op action object: invoke simply returns.
 */
package app.feed.adapter

object NoAction : () -> Unit {
    override fun invoke() = doNothing()
    private fun doNothing() {
        // no op
    }
}
