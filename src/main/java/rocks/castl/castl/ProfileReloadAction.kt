package rocks.castl.castl

/**
 * When invoked, asks the activity's profileViewModel to reload the profile.
 */
class ProfileReloadAction(
    private val activity: MainActivity,
) : Function0<Unit> {
    override fun invoke() {
        reloadCurrent()
    }

    private fun reloadCurrent() {
        activity.profileViewModel.reloadProfile()
    }
}
