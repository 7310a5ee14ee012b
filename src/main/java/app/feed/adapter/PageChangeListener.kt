package app.feed.adapter

import androidx.viewpager.widget.ViewPager

/**
 * Calls the selection callback, then the page binder with the new and the
 * last page, and keeps what the binder returns as the last page.
 */
class PageChangeListener(
    private val onSelected: (Int) -> Unit,
    private val bindPage: (Int, Int) -> Int,
) : ViewPager.OnPageChangeListener {

    /**
     * This starts at 0, so the first selection resets page 0 as the previous page.
     */
    private var lastPosition = 0

    override fun onPageScrolled(i: Int, v: Float, i1: Int) {}

    override fun onPageSelected(i: Int) {
        // The selection callback runs before the binder on every page change.
        onSelected(i)
        lastPosition = bindPage(i, lastPosition)
    }

    override fun onPageScrollStateChanged(i: Int) {}
}
