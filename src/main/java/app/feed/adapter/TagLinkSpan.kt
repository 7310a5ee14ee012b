package app.feed.adapter

import android.text.style.ClickableSpan
import android.view.View

/**
 * Sends the tag with the post position, so the view model knows the source.
 */
class TagLinkSpan(
    private val tag: String,
    private val adapter: StageAdapter,
    private val position: Int
) : ClickableSpan() {
    override fun onClick(widget: View) {
        adapter.stageViewModel.onTagClicked(position, tag)
    }
}
