package app.feed.adapter

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * When the feed comes to rest, autoplays the first fully visible post and, once the last row is in
 * view, loads the next page.
 */
class PostScrollListener(
    private val posts: RecyclerView,
    private val fragment: StageFragment,
) : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState != RecyclerView.SCROLL_STATE_IDLE) {
            return
        }
        val layoutManager = posts.layoutManager as LinearLayoutManager
        val position = layoutManager.findFirstCompletelyVisibleItemPosition()
        (layoutManager.findViewByPosition(position) as? ConstraintLayout)?.let {
            fragment.autoPlayAt(position, it)
        }
        // loadPosts ignores the call while a page is still loading.
        if (layoutManager.findLastVisibleItemPosition() >= fragment.stageViewModel.posts.size - 1) {
            fragment.stageViewModel.loadPosts(EmptyAction)
        }
    }
}
