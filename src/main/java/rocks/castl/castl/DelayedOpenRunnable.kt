/*
 * Runs after the handler delay and opens the action's configured details page.
 */
package rocks.castl.castl

class DelayedOpenRunnable(private val action: DelayedOpenAction) : Runnable {
    override fun run() {
        action.activity.openDetailsPage(action.config)
    }
}
