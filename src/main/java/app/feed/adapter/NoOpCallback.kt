/*
 * Function object whose invoke does nothing, for use as an inert callback.
 */
package app.feed.adapter

object NoOpCallback : () -> Unit {
    override fun invoke() = doNothing()
    private fun doNothing() {
        // no op
    }
}
