/*
 * Shows a profile screen and keeps it in step with a ProfileViewModel and the activity's
 * SelriVoViewModel. onCreateView picks the view model: the activity-shared one when
 * showFeatureButton is set, otherwise a private instance that loads profileId. It then wires click
 * listeners and LiveData observers. A userProfile emission either tears the screen down (null) or
 * loads pictures through two Picasso targets and requests the overview, whose observer fills
 * badges and info. One Handler runs all delayed work: the friends hint, the name fade-in, a
 * feature-button pulse every five seconds, and a star-rain animation held in pendingAction until
 * the fragment is visible. setProfileId and setShowFeatureButton only take effect when called
 * before onCreateView reads them.
 */
package app.profile.view

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import androidx.preference.PreferenceManager
import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.TransitionManager

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import org.greenrobot.eventbus.EventBus

import kotlin.math.min

import app.CastlActivity as CordovaActivity
import app.auth.AppLogger
import app.auth.StarRainEffect
import app.main.MediaPickerFragment
import app.selrivo.SelriVoViewModel
import app.screens.carmarace.CarmaRaceFragment
import app.media.CountFormatter
import app.media.ViewEffects

import rocks.castl.castl.R
import rocks.castl.castl.cordova.CastlCordovaFragmentType
import rocks.castl.castl.model.api.NgoProfile
import rocks.castl.castl.model.api.Profile
import rocks.castl.castl.model.api.UserProfile
import rocks.castl.castl.model.app.MediaAsset
import rocks.castl.castl.model.appnotification.ProfileChangedNotification
import rocks.castl.castl.model.config.ChooseMediaConfig
import rocks.castl.castl.model.config.DetailsPageConfig
import rocks.castl.castl.model.config.ReadyConfig
import rocks.castl.castl.restclient.CastlCallback
import rocks.castl.castl.restclient.CastlRestClient
import rocks.castl.castl.restclient.mobileapi.data.ProfileOverview
import rocks.castl.castl.restclient.mobileapi.data.properties.FriendState
import rocks.castl.castl.restclient.mobileapi.data.properties.ProfileType
import rocks.castl.castl.restclient.response.OkResponse
import rocks.castl.castl.store.BadgeCountService
import rocks.castl.castl.ui.badges.SelriVo
import rocks.castl.castl.ui.profile.KarmaMeterView
import rocks.castl.castl.ui.profile.NgoHologram

/**
 * Extends MediaPickerFragment, which supplies chooseMedia for the picture pickers and the
 * fragmentView field that the star animation draws into.
 */
class ProfileFragment : MediaPickerFragment() {
    /**
     * Read only in onCreateView (when showFeatureButton is false) and in setupActions for the
     * mandator check; it stays 0 unless setProfileId is called first.
     */
    private var profileId: Long = 0
    /**
     * True selects the activity-scoped view model and allows the feature button; false gives this
     * fragment its own view model, and updateFeatureButton then always takes its hide branch.
     */
    private var showFeatureButton = true
    /**
     * Internal so that helper listeners and observers given this fragment, such as
     * ProfileOverviewObserver, can reach the view model.
     */
    internal lateinit var profileViewModel : ProfileViewModel
    private lateinit var selriVoViewModel : SelriVoViewModel
    private lateinit var root : ViewGroup
    /**
     * Holds at most one animation; a newer starCount emission replaces an unposted one, and
     * whoever posts it sets the field back to null so it runs once.
     */
    private var pendingAction: Runnable? = null // Deferred star animation, run once the fragment is visible
    /**
     * One Handler for all delayed work, so each removeCallbacks call can cancel what an earlier
     * postDelayed queued on it.
     */
    internal val handler = Handler()
    /**
     * Self-rescheduling pulse. Removing its own callbacks before posting again keeps at most one
     * copy queued. Example: onHiddenChanged and updateFeatureButton can each post it at 2000 ms;
     * the first run removes the second copy and queues the next run 5000 ms later. onPause,
     * hiding, a null profile and the hide branch of updateFeatureButton stop it.
     */
    private val refreshRunnable = object: Runnable {
        override fun run() {
            val button = root.findViewById<AppCompatImageView>(R.id.feature_button_background)
            // A single target value animates toward 1f over 666 ms and plays once per run, so each
            // pulse is one short swing.
            val anim = ValueAnimator.ofFloat(1f).apply {
                duration = 666L
                interpolator = AccelerateDecelerateInterpolator()
                repeatCount = 0
            }
            anim.start()
            anim.addUpdateListener(PulseAnimatorListener(button))
            handler.removeCallbacks(this)
            handler.postDelayed(this, 5000L)
        }
    }
    /**
     * Picasso keeps only a weak reference to a Target, so both targets are stored in fields to
     * stay reachable until their loads finish.
     */
    private lateinit var targetProfilePic: Target
    private lateinit var targetMainPic: Target

    /**
     * Callers remove this before posting it 1000 ms later, so bursts of profile or badge-count
     * changes collapse into one bubble update.
     */
    private val hintRunnable: Runnable = Runnable {
        updateFriendsBubble()
    }

    companion object {
        @JvmField
        val TAG: String = ProfileFragment::class.java.simpleName

        /**
         * Runs once when the class is first loaded, so every AppLogger.debug call under TAG in
         * this fragment is enabled.
         */
        init {
            AppLogger.enableTag(TAG)
        }
    }

    override fun init() {
    }

    override fun ready(config: ReadyConfig) {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Inflates the layout, stores it in both root and fragmentView, chooses the view model, then
     * registers every listener and observer. It throws if no activity is attached.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.fragment_profile, container, false) as ViewGroup
        fragmentView = root
        // Activity-scoped, so other fragments in the same activity observe the same profile state.
        profileViewModel = if(showFeatureButton)
            ViewModelProviders.of(activity ?: throw Exception("Invalid Activity")).get(ProfileViewModel::class.java)
        else {
            // Private instance: it loads profileId and copies the shared model's configs value
            // once, so later config changes in the shared model do not reach it.
            ProfileViewModel().apply {
                loadProfile(this@ProfileFragment.profileId)
                configs.apply {
                    value = ViewModelProviders.of(activity ?: throw Exception("Invalid Activity")).get(ProfileViewModel::class.java).configs.value
                }

            }

        }
        // The let block ends with an observe call, which returns Unit, so the elvis throw below
        // fires only when activity is null.
        activity?.let { activityObj ->
            selriVoViewModel = ViewModelProviders.of(activityObj).get(SelriVoViewModel::class.java)

            val refresh = root.findViewById<SwipeRefreshLayout>(R.id.refresh)
            // The SwipeRefreshLayout is optional in the layout; only when it exists does the badge
            // container start invisible and pull-to-refresh reload the own profile and badge
            // counts. The userProfile observer ends the spinner.
            if (refresh != null) {
                refresh.setColorSchemeResources(R.color.colorPrimary, R.color.blue_500)
                root.findViewById<View>(R.id.badge_container).visibility = View.INVISIBLE
                refresh.setOnRefreshListener {
                    profileViewModel.loadMe()
                    BadgeCountService.getInstance().refresh()
                }
            }

            // Passes the square profile picture to the karma meter; failures are ignored, so the
            // previous picture stays.
            targetProfilePic = object: Target {
                override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                    root.findViewById<KarmaMeterView>(R.id.karma_meter).setProfilePic(bitmap)
                }

                override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                }
            }

            // Fades the background out, swaps the bitmap in the animation callback, then fades it
            // back in. A failed load fades it out and clears it instead.
            targetMainPic = object: Target {
                override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                    ViewEffects.animateVisibility(false, root.findViewById<View>(R.id.background), null) {
                        root.findViewById<AppCompatImageView>(R.id.background).setImageBitmap(bitmap)
                        ViewEffects.fadeVisibility(true, root.findViewById<View>(R.id.background))
                    }
                }

                override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                    ViewEffects.animateVisibility(false, root.findViewById<View>(R.id.background), null) {
                        root.findViewById<AppCompatImageView>(R.id.background).setImageBitmap(null)
                    }
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                }
            }
            // Each tap flips the edit controls; see updateEditButtons.
            root.findViewById<View>(R.id.toggle_edit).setOnClickListener {
                updateEditButtons()
            }
            root.findViewById<AppCompatImageView>(R.id.edit_profile_pic).setOnClickListener {
                pickProfilePic()
            }
            root.findViewById<AppCompatImageView>(R.id.edit_main_pic).setOnClickListener {
                pickMainPic()
            }
            root.findViewById<AppCompatTextView>(R.id.edit_main_pic_label).setOnClickListener {
                pickMainPic()
            }
            // Always opens the friends page of the signed-in profile, whichever profile is on
            // screen.
            root.findViewById<ConstraintLayout>(R.id.friends_bubble).setOnClickListener {
                ViewEffects.clickBounce(it, 0.75f, null) {
                    val details = DetailsPageConfig().apply {
                        url = CastlCordovaFragmentType.FRIENDS.getLoadingUrl(
                            CastlRestClient.getInstance().ownProfileId
                        )
                        title = resources.getString(R.string.drawer_friends)
                    }
                    (activity as CordovaActivity?)?.openDetailsPage(details)
                }
            }
            // A null model clears the screen and a non-null model starts loading its details; the
            // overview, level and starCount observers below fill in the rest.
            profileViewModel.userProfile.observe(viewLifecycleOwner, Observer { model ->
                refresh?.isRefreshing = false
                // Code to update the UI with the new profile data
                if(model == null) {
                    // With no profile, the id checks in updateFriendsBubble and updateEditButtons
                    // fail whenever ownProfileId is non-null, so both hide their views.
                    updateFriendsBubble()
                    handler.removeCallbacks(refreshRunnable)
                    updateEditButtons()
                    ViewEffects.fadeVisibility(false, root.findViewById<View>(R.id.name))
                    ViewEffects.fadeVisibility(false, root.findViewById<View>(R.id.is_online))
                    root.findViewById<AppCompatTextView>(R.id.add_profile).let { addProfile ->
                        ViewEffects.hideAnimated(addProfile) {
                            addProfile.visibility = View.GONE
                        }
                    }
                    root.findViewById<AppCompatTextView>(R.id.profile_stars).let { stars ->
                        ViewEffects.hideAnimated(stars) {
                            stars.visibility = View.GONE
                        }
                    }
                    root.findViewById<ConstraintLayout>(R.id.clan).let { clan ->
                        ViewEffects.hideAnimated(clan) {
                            clan.visibility = View.GONE
                        }
                    }
                    root.findViewById<LinearLayout>(R.id.actions).let { actions ->
                        ViewEffects.animateVisibility(false, actions, null) {
                            actions.visibility = View.GONE
                        }
                    }
                    ViewEffects.hideAnimated(root.findViewById<View>(R.id.karma_meter)) {
                    }
                    // Despite its name, this call hides all six badge slots here; showBadges
                    // restores them when an overview arrives.
                    bindBadgeClicks(root)
                    root.findViewById<NgoHologram>(R.id.ngo_seal).let { hologram ->
                        hologram.reset()
                        ViewEffects.animateVisibility(false, hologram, null) {
                        }
                    }
                } else {
                    // Restart the 1000 ms hint delay so a quick series of profile changes updates
                    // the bubble once.
                    handler.removeCallbacks(hintRunnable)
                    handler.postDelayed(hintRunnable, 1000L)
                    // Example: an NgoProfile gives false for both calls, while the signed-in
                    // user's own UserProfile gives true for both.
                    root.findViewById<KarmaMeterView>(R.id.karma_meter).setDisplayKarma(model is UserProfile)
                    root.findViewById<KarmaMeterView>(R.id.karma_meter).setDisplayProgress((model as? UserProfile)?.id == CastlRestClient.getInstance().ownProfileId)

                    // The name appears 333 ms later, and the text is set from the model captured
                    // by this lambda.
                    handler.postDelayed( {
                        ViewEffects.fadeVisibility(true, root.findViewById<View>(R.id.name))
                        root.findViewById<AppCompatTextView>(R.id.name).text = model.displayName

                    }, 333L)
                    // The result arrives through profileOverview, which ProfileOverviewObserver
                    // turns into badges and info.
                    profileViewModel.loadProfileOverview()
                    Picasso.get().load(model.profilePic.urls.square).noFade().into(targetProfilePic)
                    // Without a medium main picture URL, the background fades out and is cleared
                    // instead of keeping the previous profile's image.
                    if (model.mainPic?.urls?.medium != null) {
                        Picasso.get().load(model.mainPic?.urls?.medium!!).noFade().into(targetMainPic)
                    }
                    else {
                        ViewEffects.animateVisibility(false, root.findViewById<View>(R.id.background), null) {
                            root.findViewById<AppCompatImageView>(R.id.background).setImageBitmap(null)
                        }

                    }
                }
            })
            profileViewModel.profileOverview.observe(viewLifecycleOwner, ProfileOverviewObserver(this))
            // Only the signed-in user's own overview updates the karma meter level; the zero-delay
            // post queues the update behind the current message on the view's queue.
            profileViewModel.level.observe(viewLifecycleOwner, Observer { level ->
                if(level != null) {
                    profileViewModel.profileOverview.value?.let { item ->
                        if(item.id == CastlRestClient.getInstance().ownProfileId) {
                            val view = root.findViewById<KarmaMeterView>(R.id.karma_meter)
                            view.postDelayed(KarmaMeterValueUpdater(view, level), 0L)
                        }
                    }
                }

            })
            // Only for the own profile. The animation starts from the count last saved in
            // preferences, or from the profile's starCount when none was saved, and ends at the
            // new value. Example: saved 120 and new 150 rain from 120 to 150, then 150 is saved so
            // the next emission starts there.
            profileViewModel.starCount.observe(viewLifecycleOwner, Observer { value ->
                if(value != null) {
                    if(profileViewModel.userProfile.value?.id == CastlRestClient.getInstance().ownProfileId) {
                        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
                        val lastKnownStarCount = prefs.getLong(
                            getString(R.string.preference_star_count),
                            profileViewModel.userProfile.value?.starCount ?: 0L
                        )
                        pendingAction = Runnable {
                            // The runnable can run after a hide, show or detach, so fragmentView
                            // and activity are used only while the fragment is added.
                            if (isAdded) {  // Re-check attached state at run time
                                val init = fragmentView
                                StarRainEffect.showStarRain(
                                    activity,
                                    init as ViewGroup,
                                    lastKnownStarCount,
                                    profileViewModel.starCount.value ?: 0L
                                )
                                val prefsEnd = PreferenceManager.getDefaultSharedPreferences(activity).edit()
                                prefsEnd.putLong(
                                    getString(R.string.preference_star_count),
                                    profileViewModel.starCount.value ?: 0L
                                ).apply()
                            }
                        }

                        // Run now only if visible; otherwise onHiddenChanged runs it
                        if (isVisible) {
                            // When not visible, the runnable stays in pendingAction until
                            // onHiddenChanged shows the fragment; a later emission may replace it
                            // first.
                            pendingAction?.let {
                                handler.post(it)
                                pendingAction = null
                            }
                        }
                    }
                }

            })
            // A null value is passed through, and updateFeatureButton treats it like false.
            profileViewModel.isOwnProfile.observe(viewLifecycleOwner, Observer { visible ->
                updateFeatureButton(visible)
            })
            // Any change of the challenge badge count also restarts the 1000 ms hint delay.
            selriVoViewModel.challengeBadgeCount.observe(viewLifecycleOwner, Observer {
                handler.removeCallbacks(hintRunnable)
                handler.postDelayed(hintRunnable, 1000L)
            })
        } ?: throw Exception("Invalid Activity")

        return root
    }

    /**
     * Called when a fragment transaction shows or hides this fragment. On show it refreshes stale
     * badge counts, and for the own profile it shows the feature button, posts any pending star
     * rain and queues the pulse; on hide it only stops the pulse.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if(!isHidden) {
            BadgeCountService.getInstance().refreshIfOld()
            if(profileViewModel.userProfile.value?.id == CastlRestClient.getInstance().ownProfileId) {
                updateFeatureButton(true)
                // Run a pending star animation now that the fragment is shown
                pendingAction?.let {
                    handler.post(it)
                    pendingAction = null
                }
                // updateFeatureButton(true) has already queued the same runnable; refreshRunnable
                // removes the duplicate on its first run.
                handler.postDelayed(refreshRunnable, 2000)
            }
        } else {
            handler.removeCallbacks(refreshRunnable)
        }
    }

    /**
     * Stops the pulse; it restarts only through onHiddenChanged or updateFeatureButton.
     */
    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(refreshRunnable)

    }

    /**
     * Lets the user pick one image with ModeList post-processing and uploads the first asset as
     * the own main picture. An empty or null pick returns quietly and a non-ok response does
     * nothing; on success a ProfileChangedNotification goes out on EventBus before the view model
     * reloads.
     */
    private fun pickMainPic() {
        val config = ChooseMediaConfig()
        // Single selection, images only
        config.setMaxMediaCount(1)
        config.setPostProcessing(ModeList())
        config.setType(ChooseMediaConfig.Type.image)

        chooseMedia(config, object : CastlCallback<List<MediaAsset>>() {
            override fun onResult(responseData: List<MediaAsset>?) {
                val firstItem = responseData?.getOrNull(0) ?: return
                val myId = CastlRestClient.getInstance().getOwnProfileId()
                CastlRestClient.getInstance().setMainPic(activity, myId, Uri.parse(firstItem.getIdentifier()), object: CastlCallback<OkResponse>() {
                    override fun onResult(responseData: OkResponse?) {
                        responseData?.let { response ->
                            if(response.isOk) {
                                EventBus.getDefault().post(ProfileChangedNotification().apply {
                                    profileId = myId
                                    properties = PicsPropertyList()
                                })
                                profileViewModel.reloadProfile()
                            }
                        }
                    }
                })
            }
        })
    }

    /**
     * Same flow as pickMainPic, but it uses SquareModeList post-processing and setProfilePic.
     */
    private fun pickProfilePic() {
        val config = ChooseMediaConfig()
        // Single selection, images only
        config.setMaxMediaCount(1)
        config.setPostProcessing(SquareModeList())
        config.setType(ChooseMediaConfig.Type.image)

        chooseMedia(config, object : CastlCallback<List<MediaAsset>>() {
            override fun onResult(responseData: List<MediaAsset>?) {
                val firstItem = responseData?.getOrNull(0) ?: return
                val myId = CastlRestClient.getInstance().getOwnProfileId()
                CastlRestClient.getInstance().setProfilePic(activity, myId, Uri.parse(firstItem.getIdentifier()), object: CastlCallback<OkResponse>() {
                    override fun onResult(responseData: OkResponse?) {
                        responseData?.let { response ->
                            if(response.isOk) {
                                EventBus.getDefault().post(ProfileChangedNotification().apply {
                                    profileId = myId
                                    properties = PicsPropertyList()
                                })
                                profileViewModel.reloadProfile()
                            }
                        }
                    }
                })
            }
        })
    }

    /**
     * Hides each of the six badge views with an animation and sets it GONE in the callback.
     */
    private fun bindBadgeClicks(root: ViewGroup) {
        val badgeIds = listOf(R.id.badge_1, R.id.badge_2, R.id.badge_3, R.id.badge_4, R.id.badge_5, R.id.badge_6)

        for (id in badgeIds) {
            root.findViewById<ImageView>(id).let { badge ->
                ViewEffects.hideAnimated(badge) {
                    badge.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Zeroes alpha and scale first so the badge stays hidden during its start delay. Example:
     * index 3 starts after 300 ms and is fully grown at 800 ms, so badges appear one after
     * another.
     */
    private fun animateBadgeIn(badge: AppCompatImageView, index: Int) {
        badge.alpha = 0f
        badge.scaleX = 0f
        badge.scaleY = 0f
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 500
            startDelay = index * 100L
            addUpdateListener {
                val value = it.animatedValue as Float
                badge.alpha = value
                badge.scaleX = value
                badge.scaleY = value
            }
            start()
        }
    }

    /**
     * Resets all six slots, then fills them in order: level badge (other profiles only),
     * clan-chief badge, up to three latest awards, and a "+N" badge for further awards. Example:
     * another user who is clan chief with five latest awards and awardsAdditional 4 fills slot 0
     * with the level, slot 1 with chief, slots 2–4 with awards and slot 5 with "+4".
     */
    fun showBadges(root: ViewGroup, data: ProfileOverview) {
        val drawables = mutableListOf<Int>()
        val badgeIds = listOf(R.id.badge_1, R.id.badge_2, R.id.badge_3, R.id.badge_4, R.id.badge_5, R.id.badge_6)

        badgeIds.forEach {
            root.findViewById<ImageView>(it).apply {
                visibility = View.GONE
                setImageDrawable(null)
                // Every slot, whatever it shows, opens the info page of the profile currently in
                // userProfile.
                setOnClickListener {
                    ViewEffects.clickBounce(it, 0.75f, null) {
                        profileViewModel.userProfile.value?.let {
                            val details = DetailsPageConfig().apply {
                                url = CastlCordovaFragmentType.INFO.getLoadingUrl(
                                    it.getType().profileUrl, it.id.toString()
                                )
                            }
                            (activity as? CordovaActivity)?.openDetailsPage(details)
                        }
                    }
                }
            }
        }
        root.findViewById<View>(R.id.badge_container).visibility = View.VISIBLE

        if(data.id != CastlRestClient.getInstance().ownProfileId) {
            // The -1 marker tells the loop below to draw a level bitmap instead of loading a
            // drawable resource.
            drawables.add(-1) // -1 is Level Text Badge
        }
        if(data.type == ProfileType.user && data.isClanChief) {
            drawables.add(R.drawable.ic_clan_chief)
        }
        // Counts the fixed badges so that award slots start right after them.
        val topBadges = drawables.size

        for(index in 0 until min(drawables.size, badgeIds.size)) {
            val badge = root.findViewById<AppCompatImageView>(badgeIds[index])
            val item = drawables[index]
            if(item != -1) {
                badge.setImageResource(drawables[index])
            } else {
                // requireContext throws IllegalStateException when detached; the exception is
                // swallowed and the slot is still made visible, without an image.
                try {
                    badge.setImageBitmap(
                        createLevelBadge(requireContext(), data.level.level)
                    )
                } catch (invalidRc: IllegalStateException) {}
            }
            badge.visibility = View.VISIBLE
            if(data.type !== ProfileType.user) {
                // For non-user profiles the method ends after the first slot without animating it,
                // so awards are skipped. An own non-user profile has no fixed badges and shows
                // nothing.
                return
            }
            animateBadgeIn(badge, index)
        }
        if(data.type == ProfileType.user) {
            val awards = data.level.awards
            // At most three latest awards, placed after the fixed badges and dropped if they would
            // pass the sixth slot.
            data.level.awards.latest.subList(0, min(data.level.awards.latest.size, 3)).forEachIndexed { index, item ->
                val actualIndex = index + topBadges
                if(actualIndex < badgeIds.size) {
                    val badge = root.findViewById<AppCompatImageView>(badgeIds[actualIndex])
                    badge?.let { badge ->
                        run {
                            val creator = Picasso.get().load(item.image)
                            creator.resize(128, 128)
                            creator.into(badge)
                            badge.visibility = View.VISIBLE
                            animateBadgeIn(badge, actualIndex)
                        }
                    }
                }
            }
            val awardsAdditional = awards.awardsAdditional
            if (awardsAdditional > 0) {
                // The "+N" badge takes the slot after the fixed badges and the shown awards.
                // Example: topBadges 1 with two latest awards gives slot 3.
                val actualIndex = topBadges + min(data.level.awards.latest.size, 3)
                try {
                    if (actualIndex < badgeIds.size) {
                        root.findViewById<AppCompatImageView>(badgeIds[actualIndex])?.let {
                            // When context is null, requireContext throws IllegalStateException,
                            // which the catch below swallows, so no "+N" badge appears.
                            val ctx = context ?: requireContext()
                            it.setImageBitmap(createAwardsBadge(ctx, awardsAdditional))
                            it.visibility = View.VISIBLE
                            animateBadgeIn(it, actualIndex)
                        }
                    }
                } catch (invalidRc: IllegalStateException) {}
            }
        }
    }

    /**
     * Draws a 64×64 px bitmap: a filled circle, the level number below the center and a smaller
     * "LVL" above it. Example: level 7 uses a 35.2 px number at baseline 56.64, and "LVL" is 16 px
     * at baseline 24.96.
     */
    private fun createLevelBadge(context: Context, value: Long): Bitmap {
        val width = 64
        val height = width
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint().apply { isAntiAlias = true; color = -1 }  // White circle
        canvas.drawARGB(0, 0, 0, 0)  // Transparent bg
        // A radius of half the width makes the circle touch all four edges of the bitmap.
        canvas.drawCircle(width / 2f, height / 2f, width / 2f, paint)

        // Text size shrinks with the digit count
        val digitCount = if(value > 99) 3 else if (value > 9) 2 else 1
        // Example: 7 gives 35.2 px, 42 gives 28.16 px, and 150 gives 21.12 px. Values of 1000 or
        // more keep the three-digit size, and negative values count as one digit.
        val baseTextSize = width.toFloat() * when {
            digitCount >= 3 -> 0.33f    // 3 digits
            digitCount == 2 -> 0.44f    // 2 digits
            else -> 0.55f               // 1 digit
        }

        val textPaint = Paint().apply {
            typeface = ResourcesCompat.getFont(context, R.font.nunito_sans_black)
            color = -16777216
            isAntiAlias = true
            textSize = baseTextSize
            textAlign = Paint.Align.CENTER
            letterSpacing = 0.05f  // Slight letter spacing
        }

        // Draw main number below the center
        val numberText = "${if (value < 0) 0 else value}"
        val numberYOffset = baseTextSize * 0.7f
        canvas.drawText(numberText, width / 2f, height / 2f + numberYOffset, textPaint)

        // Draw "LVL" smaller, above the number
        val lvlTextSize = width * 0.25f
        textPaint.textSize = lvlTextSize
        // The "LVL" baseline rises as the number text grows.
        val lvlY = height / 2f - baseTextSize * 0.2f
        canvas.drawText("LVL", width / 2f, lvlY, textPaint)

        return bitmap
    }

    /**
     * Draws a 64×64 px "+N" badge in the primary color with white text. The size steps match
     * createLevelBadge but use N's digits, so "+42" uses the two-digit size. Example: N 4 gives a
     * 35.2 px text centered at x 29.64 with baseline 46.08.
     */
    private fun createAwardsBadge(context: Context, value: Long): Bitmap {
        val width = 64
        val height = width
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint().apply { isAntiAlias = true; color = resources.getColor(R.color.colorPrimary) }  // Primary-colored circle
        canvas.drawARGB(0, 0, 0, 0)  // Transparent bg
        canvas.drawCircle(width / 2f, height / 2f, width / 2f, paint)

        // Text size shrinks with the digit count
        val digitCount = if(value > 99) 3 else if (value > 9) 2 else 1
        val baseTextSize = width.toFloat() * when {
            digitCount >= 3 -> 0.33f    // 3 digits
            digitCount == 2 -> 0.44f    // 2 digits
            else -> 0.55f               // 1 digit
        }

        val textPaint = Paint().apply {
            typeface = ResourcesCompat.getFont(context, R.font.nunito_sans_black)
            color = -1  // White text
            isAntiAlias = true
            textSize = baseTextSize
            textAlign = Paint.Align.CENTER
            letterSpacing = 0.05f  // Slight letter spacing
        }
        // Draw main number slightly left of center and below it
        val numberText = "+${if (value < 0) 0 else value}"
        val numberYOffset = baseTextSize * 0.4f
        canvas.drawText(numberText, width / 2f - (baseTextSize * 0.067f), height / 2f + numberYOffset, textPaint)

        return bitmap
    }

    /**
     * Does nothing until a profile is loaded; a detached fragment makes requireContext throw, and
     * that exception is swallowed so no dialog appears. Confirming hands the id to
     * ReportProfileClickListener.
     */
    fun reportAbuse() {
        profileViewModel.userProfile.value?.let {
            val profile = it.getId()
            try {
                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.profile_abuse_confirm_title)
                    .setMessage(R.string.profile_abuse_confirm_message)
                    .setPositiveButton(R.string.profile_abuse_confirm_action, ReportProfileClickListener(profile, this))
                    .setNegativeButton(R.string.no) { dialog, _ -> dialog.dismiss() }
                    .show()
            } catch (invalidRc: IllegalStateException) {}
        }
    }

    fun getProfileId(): Long {
        return profileId
    }

    /**
     * root is lateinit, so calling this before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    fun getRoot(): ViewGroup {
        return root
    }

    fun setProfileId(id: Long) {
        profileId = id
    }

    fun setShowFeatureButton(show: Boolean) {
        showFeatureButton = show
    }

    /**
     * Relabels action_2 and action_3 for the own profile or for others. action_4 changes only for
     * a mandator, which requires isMe and a mandator match on profileId. Afterwards every direct
     * child of root gets a ProfileActionClickListener carrying both flags.
     */
    fun setupActions(root: ViewGroup, isMe: Boolean) {
        AppLogger.debug(TAG, "setupActions ${isMe}")
        val challenge = root.findViewById<AppCompatTextView>(R.id.action_2)
        challenge.text= if(isMe) getString(R.string.main_accordion_ngo_projects) else getString(R.string.action_challenges)
        val resId = if(isMe) R.drawable.ic_star else R.drawable.ic_challenge
        val icon = AppCompatResources.getDrawable(challenge.context, resId)
        icon?.let {
            // setCompoundDrawables draws with the drawable's current bounds, so they are set to
            // its intrinsic size first.
            icon.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)  // Required for proper scaling
            challenge.setCompoundDrawables(null, it, null, null)
        }
        val chat = root.findViewById<AppCompatTextView>(R.id.action_3)
        chat.text= if(isMe) getString(R.string.main_accordion_infos) else getString(R.string.action_friends)
        val resId2 = if(isMe) R.drawable.ic_drawer_help_circle else R.drawable.ic_friends
        val icon2 = AppCompatResources.getDrawable(chat.context, resId2)
        icon2?.let {
            icon2.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)  // Required for proper scaling
            chat.setCompoundDrawables(null, it, null, null)
        }
        val isMandator = if(isMe) CastlRestClient.getInstance().mandators.isMandatorOfId(profileId) else false
        if(isMandator) {
            val post = root.findViewById<AppCompatTextView>(R.id.action_4)
            post.text = getString(R.string.stage_post_create)
            val resId3 = R.drawable.ic_chat_plus
            val icon3 = AppCompatResources.getDrawable(post.context, resId3)
            icon3?.let {
                icon3.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)  // Required for proper scaling
                post.setCompoundDrawables(null, it, null, null)
            }
        }

        // Set a click listener on each action child
        for (i in 0 until root.childCount) {
            val child = root.getChildAt(i)
            child?.setOnClickListener(ProfileActionClickListener(child, root, isMandator, this, isMe))
        }
    }

    /**
     * Shows the button only for true together with showFeatureButton; null or false hides it.
     * Daily-win mode needs a loaded overview whose dailyWinRedeemed is not true, so a missing
     * overview falls back to the star shop.
     */
    private fun updateFeatureButton(show: Boolean?) {
        val profileOverview = profileViewModel.profileOverview.value
        AppLogger.debug(TAG, "show ${show}")
        if(show == true && showFeatureButton) {
            val isDailyWin = profileOverview?.let { it.dailyWinRedeemed != true } ?: false
            val featureButton = root.findViewById<AppCompatImageView>(R.id.feature_button)
            val drawable = ResourcesCompat.getDrawable(featureButton.resources, if(isDailyWin) R.drawable.feature_button_daily_win else R.drawable.feature_button_star_shop, null)
            featureButton.setImageDrawable(drawable)
            featureButton.setOnClickListener {
                // Daily win opens CarmaRaceFragment with a hidden, transparent top bar; otherwise
                // it opens the star payout page under the my-stars title.
                val details = DetailsPageConfig().apply {
                    hideTopBar = isDailyWin
                    transparentTopBar = isDailyWin
                    clazz = if(isDailyWin) CarmaRaceFragment::class.java else null
                    title = if(isDailyWin) null else getString(R.string.my_stars_title)
                    url = if(isDailyWin) null else CastlCordovaFragmentType.CUSTOM.getLoadingUrl("/stars/overview/payout")
                }
                (activity as CordovaActivity).openDetailsPage(details)
            }
            featureButton.visibility = View.VISIBLE
            ViewEffects.animateVisibility(true, featureButton, null) {}
            val backgroundButton = root.findViewById<AppCompatImageView>(R.id.feature_button_background)
            val drawableBg = ResourcesCompat.getDrawable(backgroundButton.resources, if(isDailyWin) R.drawable.feature_bg_daily_win else R.drawable.feature_bg_star_shop, null)
            backgroundButton.setImageDrawable(drawableBg)
            backgroundButton.visibility = View.VISIBLE
            // Resets scale so that a pulse stopped mid-way does not leave the background enlarged.
            backgroundButton.scaleX = 1f
            backgroundButton.scaleY = 1f
            ViewEffects.animateVisibility(true, backgroundButton, null) {}
            // The first pulse comes 2000 ms after showing, then every 5000 ms.
            handler.postDelayed(refreshRunnable, 2000)
        } else {
            val featureButton = root.findViewById<AppCompatImageView>(R.id.feature_button)
            // A show that came while the fade ran (the own overview answering within it) keeps
            // the buttons.
            ViewEffects.animateVisibility(false, featureButton, null) {
                featureButton.visibility = if (profileViewModel.isOwnProfile.value == true && showFeatureButton) View.VISIBLE else View.GONE
            }
            val backgroundButton = root.findViewById<AppCompatImageView>(R.id.feature_button_background)
            ViewEffects.animateVisibility(false, backgroundButton, null) {
                // The background copies whatever visibility featureButton has when this callback
                // runs.
                backgroundButton.visibility = featureButton.visibility
            }
            handler.removeCallbacks(refreshRunnable)
        }
    }

    /**
     * Fills three blocks from the overview: star count (other profiles), clan size (non-NGO) and
     * the friend or fan button (other profiles). Each is given a ViewSettleRunnable after 400, 600
     * and 800 ms, so they settle one after another.
     */
    fun updateProfileInfo(isMe: Boolean, isNgo: Boolean, model: ProfileOverview) {
        // Star count...
        val starCount = root.findViewById<AppCompatTextView>(R.id.profile_stars)
        if(!isMe) {
            starCount.visibility = View.VISIBLE
            starCount.text = CountFormatter.formatCountLarge(model.starCount)
            starCount.setOnClickListener {
                ViewEffects.clickBounce(it, 0.85f, null) {
                    profileViewModel.userProfile.value?.let {
                        val details = DetailsPageConfig().apply {
                            url = CastlCordovaFragmentType.INFO.getLoadingUrl(
                                it.getType().profileUrl, it.id.toString()
                            )
                        }
                        (activity as? CordovaActivity)?.openDetailsPage(details)
                    }
                }
            }
            starCount.postDelayed(ViewSettleRunnable(starCount), 400L)
        }

        // Clan size...
        val clanSize = root.findViewById<ConstraintLayout>(R.id.clan)
        if(!isNgo) {
            clanSize.visibility = View.VISIBLE
            val layoutParams = clanSize.layoutParams as LinearLayoutCompat.LayoutParams
            if(isMe) {
                // The own profile gets the larger clan block (8 dp padding, 72 dp height, bigger
                // fonts); others get a compact 2 dp, 48 dp version.
                val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, clanSize.context.resources.displayMetrics).toInt()
                clanSize.setPadding(padding, padding, padding, padding)
                layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72f, clanSize.context.resources.displayMetrics).toInt()
                clanSize.findViewById<AppCompatTextView>(R.id.clan_size).setTextSize(
                    TypedValue.COMPLEX_UNIT_PX, clanSize.resources.getDimension(R.dimen.font_size_bigger))
                clanSize.findViewById<AppCompatTextView>(R.id.clan_size).setPadding(
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, clanSize.context.resources.displayMetrics).toInt(),
                    0,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64f, clanSize.context.resources.displayMetrics).toInt(),
                    0,)
                clanSize.findViewById<AppCompatTextView>(R.id.active_clan_size).setTextSize(
                    TypedValue.COMPLEX_UNIT_PX, clanSize.resources.getDimension(R.dimen.font_size_huge)
                )
                layoutParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, clanSize.context.resources.displayMetrics).toInt()
                layoutParams.bottomMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, clanSize.context.resources.displayMetrics).toInt()
            } else {
                val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, clanSize.context.resources.displayMetrics).toInt()
                clanSize.setPadding(padding, padding, padding, padding)
                layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, clanSize.context.resources.displayMetrics).toInt()
                clanSize.findViewById<AppCompatTextView>(R.id.clan_size).setTextSize(
                    TypedValue.COMPLEX_UNIT_PX, clanSize.resources.getDimension(R.dimen.font_size_big))
                clanSize.findViewById<AppCompatTextView>(R.id.clan_size).setPadding(
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, clanSize.context.resources.displayMetrics).toInt(),
                    0,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56f, clanSize.context.resources.displayMetrics).toInt(),
                    0,)

                clanSize.findViewById<AppCompatTextView>(R.id.active_clan_size).setTextSize(
                    TypedValue.COMPLEX_UNIT_PX, clanSize.resources.getDimension(R.dimen.font_size_bigger)
                )
                layoutParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, clanSize.context.resources.displayMetrics).toInt()
                layoutParams.bottomMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, clanSize.context.resources.displayMetrics).toInt()
            }
            // Assigning layoutParams again makes the new height and margins take effect.
            clanSize.layoutParams = layoutParams
            clanSize.findViewById<AppCompatTextView>(R.id.clan_size).text=model.clanSize.toString()
            val activeClanSize = clanSize.findViewById<AppCompatTextView>(R.id.active_clan_size)
            activeClanSize.text=model.activeClanSize.toString()
            // Without configs, or without the level-up count in them, the active count keeps its
            // current colors.
            val clanLvl = profileViewModel.configs.value?.clanChiefs?.childLevelUpCount?.toLong()
            clanLvl?.let {
                (activity as? Activity?)?.let { activity ->
                    activeClanSize.setTextColor(activity.getColor(R.color.white))
                    // Example with a threshold of 5: 0 is red, 1–4 primary, 5–7 green, and 8 or
                    // more a black background with primary text. White text is set first and
                    // replaced only in the black case.
                    activeClanSize.backgroundTintList = when {
                        model.activeClanSize == 0L -> {
                            ColorStateList.valueOf(activity.getColor(R.color.red_700))
                        }

                        model.activeClanSize < clanLvl -> {
                            ColorStateList.valueOf(activity.getColor(R.color.colorPrimary))
                        }

                        model.activeClanSize > clanLvl + 2 -> {
                            activeClanSize.setTextColor(activity.getColor(R.color.colorPrimary))
                            ColorStateList.valueOf(activity.getColor(R.color.black))
                        }

                        else -> {
                            ColorStateList.valueOf(activity.getColor(R.color.green_700))
                        }
                    }
                }
            }
            // The own profile opens the stars galaxy page with a title; other profiles open their
            // info page.
            clanSize.setOnClickListener {
                ViewEffects.clickBounce(it, 0.85f, null) {
                    profileViewModel.userProfile.value?.let {
                        val details = DetailsPageConfig().apply {
                            if (profileViewModel.userProfile.value?.id == CastlRestClient.getInstance().ownProfileId) {
                                title = getString(R.string.my_stars_title)
                                url = CastlCordovaFragmentType.CUSTOM.getLoadingUrl("/stars/overview/galaxy")
                            } else {
                                url = CastlCordovaFragmentType.INFO.getLoadingUrl(
                                    it.getType().profileUrl, it.id.toString()
                                )
                            }
                        }
                        (activity as? CordovaActivity)?.openDetailsPage(details)
                    }
                }
            }
            clanSize.postDelayed(ViewSettleRunnable(clanSize), 600L)
        }


        // Add profile button...
        val addProfile = root.findViewById<AppCompatTextView>(R.id.add_profile)
        if(!isMe) {
            addProfile.visibility = View.VISIBLE
            // NGOs count as followed through the loaded profile's isFan flag, and users through
            // the overview's friend state.
            val isFriends = if(!isNgo) model.friendState == FriendState.friends else (profileViewModel.userProfile.value as NgoProfile).isFan
            // True while a friend request is outgoing or pending, which keeps the icon highlighted
            // before a friendship exists.
            val baseIc = if(!isNgo) listOf(FriendState.friend_request, FriendState.friend_pending).contains(model.friendState) else false

            // Animates the bounds change that the new label text may cause within info_container.
            TransitionManager.beginDelayedTransition(root.findViewById<ViewGroup>(R.id.info_container), ChangeBounds())
            // NGO: remove or add favourite. User: friends → remove, request → retract, pending →
            // confirm, otherwise add.
            addProfile.text = addProfile.resources.getString(
                if(isNgo) (if(isFriends) R.string.friends_fav_remove else R.string.friends_fav_add) else
                    if(isFriends) R.string.friends_friend_remove else (
                            if(model.friendState == FriendState.friend_request) R.string.friends_friend_retract else (
                                    if(model.friendState == FriendState.friend_pending) R.string.friends_friend_confirm else R.string.friends_friend_add
                                    )
                            )
            )
            // Highlight color for friends, fans and open requests; grey when there is no relation.
            addProfile.compoundDrawableTintList = ColorStateList.valueOf(
                if(baseIc) addProfile.resources.getColor(R.color.colorIcFriends)
                else (if(isFriends) addProfile.resources.getColor(R.color.colorIcFriends)
                else addProfile.resources.getColor(R.color.grey_400)))
            addProfile.setOnClickListener(
                FriendButtonClickListener(
                    addProfile, isFriends, baseIc, this, isMe, isNgo, model
                )
            )
            addProfile.postDelayed(ViewSettleRunnable(addProfile), 800L)
        }
    }

    /**
     * For the own profile, toggles all three edit controls together based on edit_profile_pic's
     * current visibility. For any other profile, or with none loaded, it hides them. The fade
     * transition animates the change.
     */
    private fun updateEditButtons() {
        TransitionManager.beginDelayedTransition(root, Fade())
        if(profileViewModel.userProfile.value?.id == CastlRestClient.getInstance().ownProfileId) {
            if(root.findViewById<AppCompatImageView>(R.id.edit_profile_pic).visibility == View.VISIBLE) {
                root.findViewById<AppCompatImageView>(R.id.edit_main_pic).visibility = View.INVISIBLE
                root.findViewById<AppCompatTextView>(R.id.edit_main_pic_label).visibility = View.INVISIBLE
                root.findViewById<AppCompatImageView>(R.id.edit_profile_pic).visibility = View.INVISIBLE
            } else {
                root.findViewById<AppCompatImageView>(R.id.edit_main_pic).visibility = View.VISIBLE
                root.findViewById<AppCompatTextView>(R.id.edit_main_pic_label).visibility = View.VISIBLE
                root.findViewById<AppCompatImageView>(R.id.edit_profile_pic).visibility = View.VISIBLE
            }
        } else {
            root.findViewById<AppCompatImageView>(R.id.edit_main_pic).visibility = View.INVISIBLE
            root.findViewById<AppCompatTextView>(R.id.edit_main_pic_label).visibility = View.INVISIBLE
            root.findViewById<AppCompatImageView>(R.id.edit_profile_pic).visibility = View.INVISIBLE

        }
    }

    private fun updateFriendsBubble() {
        // The hint shows the challenge badge count and is hidden when that count is 0 or unknown.
        root.findViewById<SelriVo>(R.id.friends_bubble_hint).count = selriVoViewModel.challengeBadgeCount.value ?: 0
        root.findViewById<SelriVo>(R.id.friends_bubble_hint).visibility = if((selriVoViewModel.challengeBadgeCount.value ?: 0) == 0) View.GONE else View.VISIBLE
        TransitionManager.beginDelayedTransition(root.findViewById<ViewGroup>(R.id.info_container), ChangeBounds())


        // The friends bubble shows only on the own profile, because its click always opens the
        // signed-in user's friends.
        if(profileViewModel.userProfile.value?.id == CastlRestClient.getInstance().ownProfileId) {
            AppLogger.debug(TAG, "show ${true}")
            root.findViewById<ConstraintLayout>(R.id.friends_bubble).apply {
                visibility = View.VISIBLE
                ViewEffects.showAnimated(this) {

                }
            }
        } else {
            AppLogger.debug(TAG, "hide")
            root.findViewById<ConstraintLayout>(R.id.friends_bubble).let { bubble ->
                ViewEffects.hideAnimated(bubble) {
                    bubble.visibility = View.GONE
                }
            }
        }
    }
}
