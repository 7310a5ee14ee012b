/*
 * Turns a click on a profile action button into navigation: inside a click animation it reads the
 * current profile from the fragment's view model and branches on the action view's id. action_4
 * opens a chat room for someone else's profile or the post-creation page on one's own, and
 * action_5 pops a menu with gallery and report entries. action_1 to action_3 fill a
 * DetailsPageConfig with a title and loading URL. Every page or chat opening needs the fragment's
 * activity to be a CastlActivity and does nothing otherwise.
 */
package app.profile.view

import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import app.CastlActivity as CordovaActivity
import app.async.MainThreadCallback
import app.media.ViewEffects
import rocks.castl.castl.R
import rocks.castl.castl.cordova.CastlCordovaFragmentType
import rocks.castl.castl.model.api.Profile
import rocks.castl.castl.model.config.DetailsPageConfig
import rocks.castl.castl.restclient.chat.ChatService

/**
 * Handles a click on one of the profile's action buttons and opens the matching page.
 */
internal class ProfileActionClickListener(
    private val actionView: View,
    private val actionContainer: ViewGroup,
    private val isOwnProfile: Boolean,
    private val profileFragment: ProfileFragment,
    private val isNgo: Boolean
) : View.OnClickListener {
    /**
     * The id of actionView, not of the clicked view, picks the behaviour; the clicked view only
     * gets the 0.85 scale animation.
     */
    override fun onClick(view: View) {
        // All of the work is passed as the trailing lambda to animateClick, so it runs when that
        // animator invokes it rather than directly in onClick.
        ViewEffects.animator.animateClick(
            view, 0.85f, null
        ) {
            // The profile is read when the lambda runs, so a click before the profile has loaded
            // does nothing.
            val profile =
                profileFragment.profileViewModel.userProfile.getValue()
            if (profile == null) {
                return@animateClick
            }
            // Only action_4 and action_5 have their own branches; every other id falls into the
            // page-opening branch, which ignores ids it does not know.
            when (actionView.getId()) {
                R.id.action_4 -> {
                    if (!isOwnProfile) {
                        // For another user's profile the chat service finds or creates a room for
                        // that profile's id as a string and reports the room id back.
                        ChatService.getInstance().createOrGetRoomIdFor(
                            profile.getId().toString(),
                            object : MainThreadCallback() {
                                // The value is cast to String unchecked, and the activity is
                                // fetched at callback time, skipping the chat if it is not a
                                // CastlActivity.
                                override fun onSuccess(value: Any?) {
                                    val activity: CordovaActivity? =
                                        profileFragment.activity as? CordovaActivity
                                    if (activity != null) {
                                        activity.openChatRoom(value as String)
                                    }
                                }

                                // Failures to get a room are swallowed, so the click then has no
                                // visible effect.
                                override fun onError(throwable: Throwable) {
                                }
                            }
                        )
                    } else {
                        // On one's own profile this button opens post creation instead of chat.
                        val activity = profileFragment.activity as? CordovaActivity
                            ?: return@animateClick
                        val config =
                            DetailsPageConfig()
                        // The path uses the fragment's profile id, not the loaded profile's; id 42
                        // gives /profile/42/posts/create.
                        config.url =
                            "/profile/" + profileFragment.getProfileId() + "/posts/create"
                        config.title = profileFragment.getString(R.string.stage_post_create)
                        activity.openDetailsPage(config)
                    }
                }
                R.id.action_5 -> {
                    // The popup is anchored to the action view and built with the container's
                    // context.
                    val menu = PopupMenu(actionContainer.getContext(), actionView)
                    menu.inflate(R.menu.profile_user_overflow)
                    menu.setOnMenuItemClickListener(
                        object : PopupMenu.OnMenuItemClickListener {
                            override fun onMenuItemClick(item: MenuItem): Boolean {
                                // Returning true marks the item as handled; any other item returns
                                // false.
                                when (item.itemId) {
                                    R.id.gallery -> {
                                        val config =
                                            DetailsPageConfig()
                                        // The profile is read again here because the item is
                                        // picked later than the click lambda ran.
                                        val profile =
                                            profileFragment.profileViewModel.userProfile
                                                .getValue()
                                        if (profile != null) {
                                            val detailsPageConfig =
                                                DetailsPageConfig()
                                            // The gallery opens the MEDIA page built from the
                                            // profile type's URL part and the profile id.
                                            detailsPageConfig.url =
                                                CastlCordovaFragmentType.MEDIA.getLoadingUrl(
                                                    profile.type.profileUrl,
                                                    profile.id.toString()
                                                )
                                            val activity = profileFragment.activity as? CordovaActivity
                                            activity?.openDetailsPage(detailsPageConfig)
                                        }
                                        return true
                                    }
                                    R.id.report -> {
                                        profileFragment.reportAbuse()
                                        return true
                                    }
                                    else -> return false
                                }
                            }
                        }
                    )
                    menu.show()
                }
                else -> {
                    // action_1 to action_3 share one config: each sets a title and a loading URL.
                    val config =
                        DetailsPageConfig()
                    val loadingUrl: String?
                    when (actionView.getId()) {
                        R.id.action_1 -> {
                            config.title =
                                profileFragment.getString(R.string.main_accordion_posts)
                            loadingUrl = CastlCordovaFragmentType.POSTS.getLoadingUrl(
                                profile.getId().toString()
                            )
                        }
                        // For NGO profiles action_2 shows NGO projects through NGO_SUPPORT; for
                        // others, challenges.
                        R.id.action_2 -> {
                            config.title =
                                profileFragment.getString(
                                    if (isNgo) R.string.main_accordion_ngo_projects else R.string.main_accordion_challenges
                                )
                            loadingUrl = if (isNgo) {
                                CastlCordovaFragmentType.NGO_SUPPORT.getLoadingUrl(
                                    profile.getId().toString()
                                )
                            } else {
                                CastlCordovaFragmentType.CHALLENGES.getLoadingUrl(
                                    profile.getId().toString()
                                )
                            }
                        }
                        // action_3 opens the NGO info page, passing the fixed ngo profile type
                        // rather than the profile's own type, or the friends list for non-NGOs.
                        R.id.action_3 -> {
                            config.title =
                                profileFragment.getString(if (isNgo) R.string.profile_type_ngo else R.string.main_accordion_friends)
                            loadingUrl = if (isNgo) {
                                CastlCordovaFragmentType.INFO.getLoadingUrl(
                                    Profile.ProfileType.ngo.profileUrl,
                                    profile.getId().toString()
                                )
                            } else {
                                CastlCordovaFragmentType.FRIENDS.getLoadingUrl(
                                    profile.getId().toString()
                                )
                            }
                        }
                        else -> loadingUrl = null
                    }
                    // An unknown id leaves the url null, and the check below then skips
                    // navigation.
                    config.url = loadingUrl
                    if (config.url != null) {
                        val activity: CordovaActivity? =
                            profileFragment.activity as? CordovaActivity
                        if (activity != null) {
                            activity.openDetailsPage(config)
                        }
                    }
                }
            }
        }
    }
}
