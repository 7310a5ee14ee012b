/*
 * A singleton action whose invoke runs an empty method, changing nothing.
 */
package rocks.castl.castl

object NoOpAction7 : Function0<Unit> {
    override fun invoke() {
        noOp()
    }

    private fun noOp() {
    }
}
