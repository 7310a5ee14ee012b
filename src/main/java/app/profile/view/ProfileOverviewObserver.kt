/*
 * Applies each new profile overview to the profile screen: it resets and possibly sets the friend
 * icon on the name, animates the karma meter, and schedules the NGO seal, badges, online marker
 * and action buttons with small delays. A null overview only clears the icon. The NGO flag comes
 * from the view model's loaded profile, while ownership compares the overview id with the REST
 * client's own profile id; both decide which parts appear. Each change ends by handing both flags
 * and the overview to updateProfileInfo.
 */
package app.profile.view

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import app.CastlActivity as CordovaActivity
import app.media.ViewEffects
import rocks.castl.castl.R
import rocks.castl.castl.cordova.CastlCordovaFragmentType
import rocks.castl.castl.model.api.NgoProfile
import rocks.castl.castl.model.config.DetailsPageConfig
import rocks.castl.castl.restclient.CastlRestClient
import rocks.castl.castl.restclient.mobileapi.data.ProfileOverview
import rocks.castl.castl.restclient.mobileapi.data.properties.FriendState
import rocks.castl.castl.ui.profile.KarmaMeterView
import rocks.castl.castl.ui.profile.NgoHologram

class ProfileOverviewObserver(private val profileFragment: ProfileFragment) : Observer<ProfileOverview> {

    override fun onChanged(profileOverview: ProfileOverview?) {
        // always set compound drawables to zero to remove any friend icons
        profileFragment.getRoot().findViewById<AppCompatTextView>(R.id.name).setCompoundDrawables(null, null, null, null)

        // Because the icon was cleared first, a null overview leaves the name without any friend
        // marker.
        if (profileOverview == null) {
            return
        }

        val nameView = profileFragment.getRoot().findViewById<AppCompatTextView>(R.id.name)

        if (profileOverview.friendState == FriendState.friends) {
            // setBounds is required since setCompoundDrawables draws with the drawable's existing
            // bounds; the icon goes at the end of the name.
            val drawable: Drawable = nameView.getResources().getDrawable(R.drawable.ic_friend, null)
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            nameView.setCompoundDrawables(null, null, drawable, null)
        }

        val karmaMeterView = profileFragment.getRoot().findViewById<KarmaMeterView>(R.id.karma_meter) as KarmaMeterView

        // The zero-delay post defers the meter setup; runAfterLayout then sets both colours and
        // animates from 0, unlike KarmaMeterValueUpdater, to progress times 100, so 0.75 gives 75.
        karmaMeterView.postDelayed({
            ViewEffects.animator.runAfterLayout(karmaMeterView) {
                karmaMeterView.setCarmaColors(profileOverview.settings.carmaColor1,
                    profileOverview.settings.carmaColor2)
                karmaMeterView.animateValue(0.0f, profileOverview.level.progress.toFloat() * 100.0f)
            }
        }, 0)

        // The listener is replaced on every change and reads the profile at click time, opening
        // the INFO page for its type and id.
        karmaMeterView.setOnClickListener(View.OnClickListener { v ->
            ViewEffects.animator.animateClick(v, 0.85f, null) {
                val profile =
                    profileFragment.profileViewModel.userProfile.getValue()
                if (profile != null) {
                    val detailsPageConfig: DetailsPageConfig =
                        DetailsPageConfig()
                    detailsPageConfig.url =
                        CastlCordovaFragmentType.INFO.getLoadingUrl(
                            profile.type.profileUrl,
                            profile.id.toString()
                        )
                    val activity: CordovaActivity? = profileFragment.activity as CordovaActivity?
                    activity?.openDetailsPage(detailsPageConfig)
                }
            }
        })

        // The flag looks at the view model's profile, not the overview, so it is false while that
        // profile has not loaded.
        val isNGOProfile = if (profileFragment.profileViewModel.userProfile.getValue() is NgoProfile) true else false
        val isOwnProfile = profileOverview.id == CastlRestClient.getInstance().getOwnProfileId()
        // show ngo hologram
        val ngoSealFrame = profileFragment.getRoot().findViewById<NgoHologram>(R.id.ngo_seal)
        // prepareReveal runs before the animated show; for non-NGO profiles this runnable changes
        // nothing.
        ngoSealFrame.postDelayed(Runnable {
            if (isNGOProfile) {
                ngoSealFrame.prepareReveal()
                ViewEffects.animator.setVisibleAnimated(true, ngoSealFrame)
            }
        }, 0)

        // show profile badges
        profileFragment.handler.postDelayed(Runnable {
            // Badges and, for online profiles other than one's own, the online marker appear 100
            // ms later through the fragment's handler.
            profileFragment.showBadges(
                profileFragment.getRoot(),
                profileOverview
            )

            if (profileOverview.isOnline && !isOwnProfile) {
                val isOnlineView =    profileFragment.getRoot().findViewById<View>(R.id.is_online) as View
                ViewEffects.animator.setVisibleAnimated(true, isOnlineView)
            }
        }, 100)

        // setup action buttons
        val actionContainer =  profileFragment.getRoot().findViewById<LinearLayout>(R.id.actions)

        // Action buttons are set up only for other people's profiles, given the NGO flag, and
        // revealed after 300 ms; on one's own profile the container is not touched.
        if (!isOwnProfile) {
            profileFragment.setupActions(
                actionContainer,
                isNGOProfile
            )

            actionContainer.postDelayed(Runnable {
                actionContainer.setVisibility(View.VISIBLE)
                ViewEffects.animator.setVisibleAnimated(true, actionContainer)
            }, 300)
        }

        // The fragment fills in the rest of the profile info from the two flags and the overview.
        profileFragment.updateProfileInfo(isOwnProfile, isNGOProfile, profileOverview)
    }
}
