package app.feed.adapter

import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.view.View
import rocks.castl.castl.restclient.mobileapi.data.Post

/**
 * Sends the tag with the post position, so the screen knows the source.
 */
class TagLinkSpan(
    private val tag: String,
    builder: SpannableStringBuilder,
    private val adapter: StageAdapter,
    post: Post,
    private val position: Int
) : ClickableSpan() {
    override fun onClick(widget: View) {
        adapter.actions().openHashtag(position, tag)
    }
}
