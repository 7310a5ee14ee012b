/*
 * End callback for the post menu button animation; it does nothing when run.
 */
package app.feed.adapter

object PostMenuAnimationEnd : () -> Unit {
    override fun invoke() = doNothing()
    private fun doNothing() {
        // no op
    }
}
