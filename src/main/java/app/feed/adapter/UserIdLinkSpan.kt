/*
 * Clickable span for a mention stored as a bare user id; tapping it opens that profile through the
 * adapter's actions, without needing a ProfileMinimal.
 */
package app.feed.adapter

import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.view.View
import rocks.castl.castl.restclient.mobileapi.data.Post

class UserIdLinkSpan(
    private val userId: Long,
    index: Int,
    token: String,
    builder: SpannableStringBuilder,
    private val adapter: StageAdapter,
    post: Post,
    position: Int
) : ClickableSpan() {
    override fun onClick(widget: View) {
        adapter.actions().showProfileById(userId)
    }
}
