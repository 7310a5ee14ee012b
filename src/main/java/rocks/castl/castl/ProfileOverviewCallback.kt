/*
 * Handles a single profile-overview response by building a details-page config for one post of the
 * configured profile and opening it on the activity.
 */
package rocks.castl.castl

import rocks.castl.castl.model.config.DetailsPageConfig
import rocks.castl.castl.model.config.ProfileConfig
import rocks.castl.castl.restclient.mobileapi.MobileCallback
import rocks.castl.castl.restclient.mobileapi.data.ProfileOverview
import rocks.castl.castl.restclient.mobileapi.response.SingleResponse

class ProfileOverviewCallback(
    private val postId: String,
    private val activity: MainActivity,
    private val profileConfig: ProfileConfig,
) : MobileCallback<SingleResponse<ProfileOverview>, ProfileOverview>() {
    override fun onSingleResponse(
        profileOverview: ProfileOverview?,
        httpCode: Long,
    ) {
        val details = DetailsPageConfig()
        // For example, profileId 42 and postId 7 give the URL /profile/42/posts/7.
        details.url = "/profile/" + this.profileConfig.profileId + "/posts/" + this.postId

        // If data, the key or its string value is null, the suffix is skipped and the plain post
        // URL is kept.
        if (profileConfig.data?.get("postsShowFilteredComment")?.asString != null) {
            details.url += ";scrollToComments=true"
        }

        // A null overview passes null as the title's format argument.
        details.title = this.activity.getString(R.string.stage_post_title, profileOverview?.name)
        this.activity.openDetailsPage(details)
    }
}
