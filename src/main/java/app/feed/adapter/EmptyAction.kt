/*
 * Reusable zero-argument function object; invoking it has no effect.
 */
package app.feed.adapter

object EmptyAction : () -> Unit {
    override fun invoke() = doNothing()
    private fun doNothing() {
        // no op
    }
}
