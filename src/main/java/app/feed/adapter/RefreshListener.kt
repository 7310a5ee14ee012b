package app.feed.adapter

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Pull to refresh: reloads the current timeline from its first page and stops the spinner once the
 * page is in, or at once while another page is still loading.
 */
class RefreshListener(
    private val swipe: SwipeRefreshLayout,
    private val fragment: StageFragment,
) : SwipeRefreshLayout.OnRefreshListener {

    override fun onRefresh() {
        val stageViewModel = fragment.stageViewModel
        if (stageViewModel.loading.value == true) {
            swipe.isRefreshing = false
            return
        }
        stageViewModel.loadTimeline(stageViewModel.timeline) {
            swipe.isRefreshing = false
        }
    }
}
