/*
 * Clickable text span for a profile reference in a post; tapping it asks the adapter's actions to
 * show the profile by its ProfileMinimal id.
 */
package app.feed.adapter

import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.view.View
import rocks.castl.castl.restclient.mobileapi.data.Post
import rocks.castl.castl.restclient.mobileapi.data.ProfileMinimal

class ProfileLinkSpan(
    private val profile: ProfileMinimal,
    index: Int,
    token: String,
    builder: SpannableStringBuilder,
    private val adapter: StageAdapter,
    post: Post,
    position: Int
) : ClickableSpan() {
    override fun onClick(widget: View) {
        adapter.actions().showProfileById(profile.id)
    }
}
