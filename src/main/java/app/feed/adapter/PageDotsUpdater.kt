package app.feed.adapter

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import rocks.castl.castl.R
import rocks.castl.castl.restclient.mobileapi.data.Media
import rocks.castl.castl.restclient.mobileapi.data.Post

/** Updates the page dots row when a page is selected. */
class PageDotsUpdater(
    private val mediaList: ArrayList<Media>,
    pager: ViewPager,
    private val starParent: ConstraintLayout,
    adapter: StageAdapter,
    post: Post,
    startPage: Int,
) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        updateDots(p1)
    }

    /** Keeps the page dots row in step with the visible page. */
    fun updateDots(i: Int) {
        // One dot per media item, filled only at i. For example, 3 items with i = 1 give "○●○". An
        // i out of range shows all hollow dots, and an empty list shows an empty string.
        val dots = starParent.findViewById<AppCompatTextView>(R.id.dots)
        val dotString = StringBuilder()
        mediaList.indices.forEach { dotIndex ->
            dotString.append(if (dotIndex == i) "\u25CF" else "\u25CB")
        }
        dots.text = dotString.toString()
    }
}
