/*
 * When invoked, posts a DelayedOpenRunnable to the activity's handler to run 333 ms later, and
 * that runnable then opens the details page for the stored config.
 */
package rocks.castl.castl

import rocks.castl.castl.model.config.DetailsPageConfig

class DelayedOpenAction(
    val activity: MainActivity,
    val config: DetailsPageConfig,
) : Function0<Unit> {

    override fun invoke() {
        postOpenDetailsPage()
    }

    private fun postOpenDetailsPage() {
        this.activity.handler.postDelayed(
            DelayedOpenRunnable(this),
            333L,
        )
    }
}
