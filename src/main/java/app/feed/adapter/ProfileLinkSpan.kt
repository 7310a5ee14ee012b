package app.feed.adapter

import android.text.style.ClickableSpan
import android.view.View
import rocks.castl.castl.restclient.mobileapi.data.ProfileMinimal

/**
 * Span in post text that opens the linked profile by its id.
 */
class ProfileLinkSpan(
    private val profile: ProfileMinimal,
    private val adapter: StageAdapter
) : ClickableSpan() {
    override fun onClick(widget: View) {
        adapter.stageViewModel.openProfile(profile.id)
    }
}
