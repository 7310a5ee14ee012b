/*
 * Singleton action without state; calling it refreshes through the shared BadgeCountService
 * instance.
 */
package rocks.castl.castl

import rocks.castl.castl.store.BadgeCountService

object BadgeRefreshAction5 : Function0<Unit> {
    override fun invoke() {
        refreshBadgeCount()
    }

    private fun refreshBadgeCount() {
        BadgeCountService.getInstance().refresh()
    }
}
