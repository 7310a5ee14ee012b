/*
 * A single shared no-argument function object that does nothing when invoked.
 */
package app.ui.action

import kotlin.jvm.functions.Function0

object EmptyAction: Function0<Unit> {
    override fun invoke() {
        doNothing()
    }

    private fun doNothing() {
    }

}
