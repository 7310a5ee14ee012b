package app.feed.adapter

import android.text.style.ClickableSpan
import android.view.View

/**
 * Works like ProfileLinkSpan, but opens a profile from a bare user id.
 */
class UserIdLinkSpan(
    private val userId: Long,
    private val adapter: StageAdapter
) : ClickableSpan() {
    override fun onClick(widget: View) {
        adapter.stageViewModel.openProfile(userId)
    }
}
