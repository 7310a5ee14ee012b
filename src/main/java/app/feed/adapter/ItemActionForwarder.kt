package app.feed.adapter

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import rocks.castl.castl.restclient.mobileapi.data.Post

/** Forwards gallery item events, with the post position, to the adapter's actions. */
class ItemActionForwarder(
    pager: ViewPager,
    starParent: ConstraintLayout,
    private val adapter: StageAdapter,
    post: Post,
    private val position: Int,
) : GalleryAdapter.OnMediaItemClickListener {

    /**
     * position is the post's position and i the item within it. l and b are passed on even when
     * null.
     */
    override fun onItemClicked(i: Int, l: Long?, b: Boolean?) {
        adapter.actions().openMediaViewerAt(position, i, l, b)
    }
}
