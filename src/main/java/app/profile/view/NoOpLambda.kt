package app.profile.view

/**
 * A public singleton callback whose invoke performs no work at all.
 */
object NoOpLambda : () -> Unit {
    override fun invoke() {
    }
}
