/*
 * Stateless callback singleton whose invoke returns without doing anything.
 */
package app.feed.adapter

object IgnoreCallback : () -> Unit {
    override fun invoke() = doNothing()
    private fun doNothing() {
        // no op
    }
}
