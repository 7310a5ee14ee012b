/*
 * Hosts the logged-in session's main screen and routes between tab fragments and the details pages
 * stacked over them. Tab fragments share one container; they are found by tag and shown or hidden
 * on each selection. Details pages go through DetailsFragmentStack over currentTabFragment, and
 * detailsConfigs maps each open page to its config, so that onFragmentStackChanged can set the top
 * bar, the tab bar, the drawer lock and the chat room after every change. Push intents, native
 * page actions, top bar and drawer taps and profile requests all end in selectTab or
 * openDetailsPage. EventBus delivers app notifications and keyboard height changes only between
 * onStart and onStop, and native actions, UI locks and location requests move onto the main thread
 * through handler.
 */
package rocks.castl.castl

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.CastlActivity
import app.SwitchMaps
import app.analytics.AnalyticsProvider
import app.auth.AppLogger
import app.auth.AuthPrefs
import app.auth.StarRainEffect
import app.challenges.ChallengesFragment
import app.chat.ChatHelper
import app.chat.ChatViewModel
import app.details.DetailsFragment
import app.evtelio.EvteLioDialog
import app.feed.adapter.StageFragment
import app.feed.adapter.StageViewModel
import app.location.LocationViewModel
import app.main.MediaPickerFragment
import app.media.CastlEventTracker
import app.media.DetailsFragmentStack
import app.profile.view.ProfileFragment
import app.profile.view.ProfileViewModel
import app.selrivo.SelriVoViewModel
import app.shootingstar.SendShootingStarFragment
import app.shootingstar.ShootingStarFragment
import app.stargate.StargateFragment
import app.verification.Verification
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.JsonObject
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.lang.ref.WeakReference
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import rocks.castl.castl.common.CastlDrawerView
import rocks.castl.castl.cordova.CastlCordovaFragment
import rocks.castl.castl.cordova.CastlCordovaFragmentType
import rocks.castl.castl.cordova.CordovaFragmentInstanceManagerQueue
import rocks.castl.castl.cordova.OnWebViewDestroyedListener
import rocks.castl.castl.login.LoginActivity
import rocks.castl.castl.model.api.Galaxy
import rocks.castl.castl.model.api.Profile
import rocks.castl.castl.model.app.HeightDiffModel
import rocks.castl.castl.model.app.MediaAsset
import rocks.castl.castl.model.appnotification.ActionNotification
import rocks.castl.castl.model.appnotification.AppNotification
import rocks.castl.castl.model.appnotification.AppStateChangedNotification
import rocks.castl.castl.model.appnotification.ProfileChangedNotification
import rocks.castl.castl.model.config.ChooseMediaConfig
import rocks.castl.castl.model.config.DetailsPageConfig
import rocks.castl.castl.model.config.ProfileConfig
import rocks.castl.castl.model.config.UpdateMasterPageConfig
import rocks.castl.castl.model.fcm.RemoteMessageData
import rocks.castl.castl.restclient.CastlCallback
import rocks.castl.castl.restclient.CastlRestClient
import rocks.castl.castl.restclient.chat.ChatConnection
import rocks.castl.castl.restclient.chat.ChatDelegate
import rocks.castl.castl.restclient.response.OkResponse
import rocks.castl.castl.store.BadgeCountService
import rocks.castl.castl.store.StoreService
import rocks.castl.castl.ui.chat.ChatFragment
import rocks.castl.castl.ui.tabbar.TabBar
import rocks.castl.castl.ui.topbar.TopBar

/**
 * The main screen: the five tabs, the top bar, the drawer, the details pages stacked over the
 * current tab and the shooting star overlay. It starts what runs for a logged-in session (store,
 * badge counts, chat, ads, analytics) and routes push and page actions.
 */
class MainActivity : CastlActivity(), AnalyticsProvider,
        TabBar.TabListener, TopBar.TopBarItemListener, CastlDrawerView.DrawerItemListener,
        BadgeCountService.OnBadgeCountChangedListener, ChatDelegate, OnWebViewDestroyedListener,
        CastlRestClient.UnAuthorizedHandler {

    companion object {
        val TAG: String = MainActivity::class.java.simpleName

        /**
         * FragmentManager tags. tagOf picks among the first five, and a fragment the
         * FragmentManager restored after recreation is found again by its tag.
         */
        const val PROFILE_FRAGMENT = "PROFILE_FRAGMENT"
        const val STAGE_FRAGMENT = "STAGE_FRAGMENT"
        const val CHALLENGES_FRAGMENT = "CHALLENGES_FRAGMENT"
        const val STARGATE_FRAGMENT = "STARGATE_FRAGMENT"
        const val CHAT_FRAGMENT = "CHAT_FRAGMENT"
        const val SHOOTING_STAR_FRAGMENT = "SHOOTING_STAR_FRAGMENT"

        /**
         * Runs when the companion is first initialised, so logging under TAG is on before any
         * instance logs.
         */
        init {
            AppLogger.enableTag(TAG)
        }
    }

    /**
     * Bound to the main looper. Posting here moves calls that arrive on other threads (location,
     * UI lock, native actions) onto the UI thread, in the order they were posted.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Each view model is obtained lazily, the first time it is read. The profile, stage and chat
     * ones are first read in onCreate while their observers are wired.
     */
    val profileViewModel: ProfileViewModel by lazy {
        ViewModelProvider(ActivityViewModelStoreProvider(this).invoke(), ActivityDefaultFactoryProvider(this).invoke()).get(ProfileViewModel::class.java)
    }
    private val stageViewModel: StageViewModel by lazy {
        ViewModelProvider(FragmentViewModelStoreProvider(this).invoke(), FragmentDefaultFactoryProvider(this).invoke()).get(StageViewModel::class.java)
    }
    private val chatViewModel: ChatViewModel by lazy {
        ViewModelProvider(ThirdViewModelStoreProvider(this).invoke(), FourthDefaultFactoryProvider(this).invoke()).get(ChatViewModel::class.java)
    }
    private val selriVoViewModel: SelriVoViewModel by lazy {
        ViewModelProvider(FifthViewModelStoreProvider(this).invoke(), SixthDefaultFactoryProvider(this).invoke()).get(SelriVoViewModel::class.java)
    }
    private val locationViewModel: LocationViewModel by lazy {
        ViewModelProvider(SeventhViewModelStoreProvider(this).invoke(), EighthDefaultFactoryProvider(this).invoke()).get(LocationViewModel::class.java)
    }

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var topBar: TopBar
    private lateinit var tabBar: TabBar
    private lateinit var drawer: CastlDrawerView

    private var firebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Content height from before any keyboard resize. 0 means it is not captured yet, and
     * onKeyboardChanged fills it in on the first event.
     */
    private var oldHeight = 0

    /**
     * The tab fragment the details pages open over; DetailsFragmentStack falls back to it when the
     * last page closes.
     */
    private var currentTabFragment: MediaPickerFragment? = null

    /**
     * Config of every open details page, so the bars can follow the page on top.
     */
    private val detailsConfigs = HashMap<MediaPickerFragment, DetailsPageConfig>()

    /**
     * Room id of the chat room page on top of the stack, parsed in onFragmentStackChanged. It is
     * null whenever the top page is not a room page, and then the top bar's room items do nothing.
     */
    private var chatRoomId: String? = null

    /**
     * Picasso holds its targets weakly.
     */
    private val profilePicTarget = object : Target {
        // Replaces the tab bar's profile picture. A failed load leaves the previous one in place.
        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
            tabBar.profileBitmap = bitmap
        }

        override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {}

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
    }

    override fun getFirebaseAnalytics(): FirebaseAnalytics {
        // The instance is fetched on the first call and kept for every later call.
        return firebaseAnalytics ?: FirebaseAnalytics.getInstance(this).also { firebaseAnalytics = it }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLogger.debug(TAG, "onCreate")
        // The layout must be set before the lookups below, or they find nothing.
        setContentView(R.layout.activity_main)
        drawerLayout = findViewById(R.id.drawer_layout)
        topBar = findViewById(R.id.top_bar)
        tabBar = findViewById(R.id.tab_bar)
        drawer = findViewById(R.id.drawer)
        drawer.setOnDrawerItemSelectedListender(this)
        installKeyboardListener()

        // What runs for the whole session of the logged-in profile
        val restClient = CastlRestClient.getInstance()
        // Store and chat take the profile id and token the client holds at this point. The badge
        // listener added here is removed again in onDestroy.
        StoreService.getInstance().setup(cacheDir, restClient.ownProfileId)
        BadgeCountService.getInstance().setup()
        BadgeCountService.getInstance().addListener(this)
        ChatConnection.getInstance().init(restClient.mandators.currentProfileId.toString(), CastlRestClient.getAuthToken(), this)
        CordovaFragmentInstanceManagerQueue.initAnalytics(this)
        MobileAds.initialize(this, AdsInitListener)

        // Each observer is tied to this activity's lifecycle, so bar updates only arrive while it
        // is at least started.
        profileViewModel.starCount.observe(this, Observer { topBar.stars = it })
        profileViewModel.level.observe(this, Observer { topBar.level = it })
        // Overviews of other profiles come through the same LiveData; only the own overview
        // reaches the top bar.
        profileViewModel.profileOverview.observe(this, Observer {
            if (it?.id == restClient.ownProfileId) topBar.profileOverview = it
        })
        profileViewModel.userProfile.observe(this, Observer { profile: Profile? ->
            if (profile != null && profile.id == restClient.ownProfileId) {
                // The square picture is delivered to profilePicTarget, which this field keeps
                // reachable for as long as the activity lives.
                Picasso.get().load(profile.getProfilePic(this).urls.square).into(profilePicTarget)
            }
        })
        profileViewModel.mandators.observe(this, Observer { drawer.updateDrawer() })
        profileViewModel.galaxy.observe(this, Observer { onGalaxy(it) })
        chatViewModel.phantomActive.observe(this, Observer { topBar.phantomChatActive = it == true })
        // The stage filters stay locked while a timeline loads, since loadTimeline ignores calls
        // meanwhile.
        stageViewModel.loading.observe(this, Observer {
            // Locks the three timeline filters while loading is true and unlocks them all
            // otherwise; a null value counts as not loading.
            topBar.lockedItems = if (it == true) listOf(TopBar.Item.ITEM_STAGE_STAGE, TopBar.Item.ITEM_STAGE_FRIENDS, TopBar.Item.ITEM_STAGE_PRIVATE) else ArrayList()
        })
        // A refused token ends the session as the soft logout does, without asking.
        restClient.setUnAuthorizedHandler(this)
        // Starts the session loads. Star count, level and galaxy come back through the observers
        // above.
        profileViewModel.login()
        profileViewModel.loadGalaxy()
        profileViewModel.loadLevel()
        profileViewModel.loadStarCount()

        // A recreated activity gets its overlay back from the FragmentManager, so the overlay is
        // added only when the tag finds nothing; adding it again would stack a second overlay.
        if (supportFragmentManager.findFragmentByTag(SHOOTING_STAR_FRAGMENT) == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container_shootingstar, ShootingStarFragment(), SHOOTING_STAR_FRAGMENT)
                    .commit()
        }
        // Applies the selection the tab bar already holds, with a completion that does nothing.
        tabBar.applySelection(tabBar.seletedTab, false, NoOpAction1)

        Verification.promptIfNeeded(this)
        // A recreated activity has routed its intent already.
        if (savedInstanceState == null) {
            handleIntent(intent)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Every intent delivered to the running activity is routed, whatever the saved state.
        handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // Registered only while started, so notifications and keyboard events posted while stopped
        // do not reach this activity.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPause. Each resume reports the app as opened and active, and each pause as
        // closed and inactive, through the same publish path the pages use.
        CastlEventTracker.track(this, CastlEventTracker.EventType.APP_OPENED)
        publishAppNotification(AppStateChangedNotification().apply { state = AppStateChangedNotification.AppState.active })
        BadgeCountService.getInstance().refreshIfOld()
        profileViewModel.loadLevel()
        // A permission granted meanwhile takes effect here.
        locationViewModel.resetUpdates(this)
    }

    override fun onPause() {
        super.onPause()
        // Location updates stop on every pause; resetUpdates in onResume starts them again.
        locationViewModel.stopLocationUpdates()
        CastlEventTracker.track(this, CastlEventTracker.EventType.APP_CLOSED)
        publishAppNotification(AppStateChangedNotification().apply { state = AppStateChangedNotification.AppState.inactive })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the badge listener and chat setup from onCreate.
        BadgeCountService.getInstance().removeListener(this)
        ChatConnection.getInstance().deinit()
    }

    /** A destroyed page's image loads deliver nothing more (CordovaFragment passes its uuid). */
    override fun onWebViewDestroyed(url: String) {
        CastlRestClient.getInstance().cancelLoadImage(url)
    }

    /**
     * The session ends as the soft logout ends it (token, caches, client), and the login shows.
     * Token and client are cleared at once too: the login reads them as it starts, before the
     * background task is through.
     */
    override fun onUnAuthorized() {
        // A second refusal that arrives while the first is already finishing the activity does
        // nothing, so the login starts only once.
        if (isFinishing) return
        AuthPrefs.clearToken(this)
        CastlRestClient.getInstance().reset()
        CastlActivity.DeleteCacheTask().execute(WeakReference<Context>(applicationContext))
        startActivity(Intent(this, LoginActivity::class.java))
        // Finishes this activity and those below it in the task, so only the login is left.
        finishAffinity()
    }

    override fun onBackPressed() {
        // Back closes the drawer first, then one details page per press, and leaves the activity
        // only when a bare tab is showing.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else if (detailsConfigs.isNotEmpty()) {
            dismissDetailsPage()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Every fifth tap anywhere may send a shooting star over the visible tab.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only the lift of a touch counts, and only once the overlay has a view. The event goes on
        // to the views either way.
        if (ev.action == MotionEvent.ACTION_UP) {
            (supportFragmentManager.findFragmentByTag(SHOOTING_STAR_FRAGMENT) as? ShootingStarFragment)?.takeIf { it.view != null }?.onStarClicked()
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Tabs
     */

    private fun tagOf(tab: TabBar.Tab): String {
        // Any switch value other than 1 to 4 gives CHAT_FRAGMENT.
        return when (SwitchMaps.TAB_FRAGMENT[tab.ordinal]) {
            1 -> PROFILE_FRAGMENT
            2 -> STAGE_FRAGMENT
            3 -> CHALLENGES_FRAGMENT
            4 -> STARGATE_FRAGMENT
            else -> CHAT_FRAGMENT
        }
    }

    /**
     * The one place that names each tab's fragment class.
     */
    private fun createTabFragment(tab: TabBar.Tab): MediaPickerFragment? {
        // A value outside 1 to 5 gives no fragment; onTabSelected then adds nothing and leaves
        // currentTabFragment null.
        return when (SwitchMaps.TAB_FRAGMENT[tab.ordinal]) {
            1 -> ProfileFragment().apply { setShowFeatureButton(true) }
            2 -> StageFragment()
            3 -> ChallengesFragment()
            4 -> StargateFragment()
            5 -> ChatFragment()
            else -> null
        }
    }

    private fun selectTab(tab: TabBar.Tab, done: () -> Unit) {
        // Every tab change this activity makes in code goes through here to the tab bar, with done
        // as the completion it is given.
        tabBar.applySelection(tab, false, done)
    }

    override fun onTabSelected(tab: TabBar.Tab) {
        AppLogger.debug(TAG, "onTabSelected $tab")
        // A details page belongs to the tab it was opened over.
        while (detailsConfigs.isNotEmpty()) {
            dismissDetailsPage()
        }
        // The first tab, queued in onCreate, must be found to be hidden.
        supportFragmentManager.executePendingTransactions()
        // One transaction hides every other tab fragment that exists, then adds or shows this
        // tab's fragment, so only this tab's fragment stays visible.
        val transaction = supportFragmentManager.beginTransaction()
        for (other in TabBar.Tab.values()) {
            if (other != tab) {
                supportFragmentManager.findFragmentByTag(tagOf(other))?.let { transaction.hide(it) }
            }
        }
        // An existing fragment with this tab's tag is reused, so each tab keeps its state between
        // selections.
        var fragment = supportFragmentManager.findFragmentByTag(tagOf(tab)) as? MediaPickerFragment
        if (fragment == null) {
            fragment = createTabFragment(tab)
            fragment?.let { transaction.add(R.id.fragment_container_main, it, tagOf(tab)) }
            // The feed has no timeline until one is loaded, the Stargate no page until one is opened.
            if (fragment != null && tagOf(tab) == STAGE_FRAGMENT) {
                loadTimeline(null, BadgeRefreshAction5)
            }
            (fragment as? StargateFragment)?.openStargate(CastlRestClient.getInstance().ownProfileId, null)
        } else {
            transaction.show(fragment)
        }
        transaction.commit()
        // Set before the transaction runs, because stargateFragment and openDetailsPage read it
        // right away.
        currentTabFragment = fragment
        // The details stack starts over on top of the newly selected tab.
        fragment?.let { DetailsFragmentStack.init(this, it) }

        // Extra work for some tabs: switch value 1 reloads the level and value 2 refreshes the
        // badge counts.
        when (SwitchMaps.TAB_SELECT[tab.ordinal]) {
            1 -> profileViewModel.loadLevel()
            2 -> BadgeCountService.getInstance().refreshIfOld()
        }
        // With every page closed the config lookup finds nothing, so the bars return to their
        // layout for a bare tab.
        onFragmentStackChanged(supportFragmentManager, 0)
    }

    override fun onTabReselected(tab: TabBar.Tab) {
        when (SwitchMaps.TAB_RESELECT[tab.ordinal]) {
            // On reselection, value 1 reopens the own Stargate and value 2 reloads the Stage
            // timeline that is showing.
            1 -> stargateFragment()?.openStargate(CastlRestClient.getInstance().ownProfileId, null)
            2 -> loadTimeline(null, BadgeRefreshAction4)
        }
    }

    /**
     * Loads a timeline of the Stage tab, or again the one it shows when timeline is null.
     */
    private fun loadTimeline(timeline: String?, done: () -> Unit) {
        // For example, with the Stage showing "friends", a call with null reloads "friends".
        stageViewModel.loadTimeline(timeline ?: stageViewModel.timeline, done)
    }

    /**
     * Read right after a tab selection, before its transaction has run.
     */
    private fun stargateFragment(): StargateFragment? {
        return currentTabFragment as? StargateFragment
    }

    override fun onBadgeCountsChanged() {
        val badges = BadgeCountService.getInstance()
        // Sums of several keys. For example, 2 bets and 1 invite give a challenge badge of 3 and
        // turn the challenges tab hint on.
        val challenges = badges.getCountFor(BadgeCountService.Key.challengesBetCount) + badges.getCountFor(BadgeCountService.Key.challengesInviteCount)
        val chats = badges.getCountFor(BadgeCountService.Key.tabChats)
        val posts = badges.getCountFor(BadgeCountService.Key.postsStage) + badges.getCountFor(BadgeCountService.Key.postsFeed) + badges.getCountFor(BadgeCountService.Key.postsFriends)
        selriVoViewModel.challengeBadgeCount.value = challenges
        selriVoViewModel.chatBadgeCount.value = chats
        // Each tab hint is set on every change: on when its count is above 0, off otherwise.
        tabBar.animateTabHint(TabBar.Tab.TAB_PROFILE, badges.getCountFor(BadgeCountService.Key.friendRequests) > 0)
        tabBar.animateTabHint(TabBar.Tab.TAB_STAGE, posts > 0)
        tabBar.animateTabHint(TabBar.Tab.TAB_CHALLENGES, challenges > 0)
        tabBar.animateTabHint(TabBar.Tab.TAB_CHAT, chats > 0)
        topBar.notificationsCount = badges.getCountFor(BadgeCountService.Key.notificationCount)
    }

    /**
     * Top bar and drawer
     */

    override fun onItemClick(item: TopBar.Item) {
        val ownProfileId = CastlRestClient.getInstance().ownProfileId
        // Items 5 and 6 need a chat room page on top; while chatRoomId is null they do nothing.
        when (SwitchMaps.TOP_BAR_ITEM[item.ordinal]) {
            1 -> selectTab(TabBar.Tab.TAB_PROFILE, NoOpAction2)
            2 -> {
                drawer.updateDrawer()
                drawerLayout.openDrawer(GravityCompat.START)
            }
            // Item 3 closes only the top page; item 9 below closes all of them.
            3 -> dismissDetailsPage()
            4 -> openDetailsPage(DetailsPageConfig().apply {
                url = "/stars/overview/payout"
                title = getString(R.string.my_stars_title)
            })
            5 -> chatRoomId?.let { openDetailsPage(DetailsPageConfig().apply { url = "/chats/room/$it/edit" }) }
            6 -> chatRoomId?.let { ChatHelper.togglePhantomSession(it) }
            7 -> openDetailsPage(DetailsPageConfig().apply { url = CastlCordovaFragmentType.SEARCH.getLoadingUrl() })
            8 -> openDetailsPage(DetailsPageConfig().apply { url = CastlCordovaFragmentType.NOTIFICATIONS.getLoadingUrl(ownProfileId) })
            9 -> while (detailsConfigs.isNotEmpty()) {
                dismissDetailsPage()
            }
            // While any of these loads run, the loading observer in onCreate locks the three
            // filter items.
            10 -> loadTimeline("all", BadgeRefreshAction1)
            11 -> loadTimeline("friends", BadgeRefreshAction2)
            12 -> loadTimeline("private", BadgeRefreshAction3)
        }
    }

    override fun onItemSelected(itemNr: Int) {
        // The drawer closes for every item. Only item 9 also opens a page: the send screen, shown
        // without a top bar.
        drawerLayout.closeDrawer(GravityCompat.START)
        if (itemNr == 9) {
            openDetailsPage(DetailsPageConfig().apply {
                clazz = SendShootingStarFragment::class.java
                hideTopBar = true
            })
        }
    }

    private fun onGalaxy(galaxy: Galaxy?) {
        drawer.updateDrawer()
        // Without a clan the join dialog is offered once.
        val preferences = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE)
        // The dismiss reloads the galaxy, and the result comes back through the galaxy observer to
        // this method. The dialog then shows again unless the flag is set or a parent profile has
        // arrived.
        if (galaxy?.parentProfile == null && !preferences.getBoolean("evteLioDialogShown", false)) {
            EvteLioDialog().apply {
                dismissListener = EvteLioDialog.DismissListener { profileViewModel.loadGalaxy() }
            }.show(supportFragmentManager, TAG)
        }
    }

    /**
     * Details pages
     */

    override fun openDetailsPage(config: DetailsPageConfig?) {
        // Nothing opens without a config or without a tab fragment to open over.
        config ?: return
        AppLogger.debug(TAG, "openDetailsPage $config")
        if (currentTabFragment == null) {
            return
        }
        val profileId = config.loadProfile
        val clazz = config.clazz
        // loadProfile takes priority over clazz, and clazz over the config's url. A null result
        // from the stack opens nothing and records nothing.
        val fragment = when {
            profileId != null -> DetailsFragmentStack.addFragment(ProfileFragment().apply {
                setProfileId(profileId)
                setShowFeatureButton(false)
            }, null)
            clazz != null -> DetailsFragmentStack.addFragment(DetailsFragment.create(clazz), null)
            else -> DetailsFragmentStack.addDetailsFragment(config, null)
        } ?: return
        // The page that opened this one, for updateMasterPage.
        fragment.masterPageUuid = config.uuid
        // Recording the config is what lets back, a tab switch and onFragmentStackChanged see this
        // page.
        detailsConfigs[fragment] = config
        onFragmentStackChanged(supportFragmentManager, 0)
    }

    override fun dismissDetailsPage() {
        val tabFragment = currentTabFragment ?: return
        // The top page is read before the pop, because afterwards the stack reports the page below
        // it.
        val page = DetailsFragmentStack.getCurrentFragment()
        DetailsFragmentStack.popFragment(null, tabFragment)
        // A page the stack no longer holds means the stack was started over.
        if (detailsConfigs.remove(page) == null) detailsConfigs.clear()
        onFragmentStackChanged(supportFragmentManager, 0)
    }

    /**
     * Makes the bars follow the page on top of the stack: its config, or none over a tab.
     */
    fun onFragmentStackChanged(fragmentManager: FragmentManager, stackLevel: Int) {
        // A page missing from detailsConfigs, such as the tab fragment itself, gives null, and
        // null selects the bars' layout for a bare tab.
        val config = detailsConfigs[DetailsFragmentStack.getCurrentFragment()]
        AppLogger.debug(TAG, "onFragmentStackChanged $stackLevel $config ${fragmentManager.fragments.size}")
        // Compared by reference, so the same config object is not set twice.
        if (topBar.detailsPageConfig !== config) {
            topBar.detailsPageConfig = config
        }
        if (config == null) {
            topBar.showOnly(TopBar.Item.ITEM_GROUP_TOOLS, TopBar.Item.ITEM_STARS, TopBar.Item.ITEM_LEVEL)
        }
        topBar.visibility = if (config?.hideTopBar == true) View.GONE else View.VISIBLE
        tabBar.visibility = if (config?.hideTabBar == true) View.GONE else View.VISIBLE
        // The top bar is extended only on the Stage tab with no page over it.
        topBar.extended = config == null && tabBar.seletedTab == TabBar.Tab.TAB_STAGE
        // The drawer can be opened only over a bare tab.
        drawerLayout.setDrawerLockMode(if (config == null) DrawerLayout.LOCK_MODE_UNLOCKED else DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        // For example, "/chats/room/42" gives "42". "/chats/room/42/edit" still contains a slash
        // and gives null, and a url without the marker gives "", which also becomes null.
        chatRoomId = config?.url?.substringAfter("/chats/room/", "")?.takeIf { it.isNotEmpty() && !it.contains("/") }
        chatViewModel.setRoomId(chatRoomId)
    }

    override fun updateMasterPage(config: UpdateMasterPageConfig?) {
        // The sender's uuid leads to its main fragment, whose masterPageUuid was set in
        // openDetailsPage. If any step finds nothing, no update is sent.
        val senderUuid = config?.senderUuid ?: return
        val sender = MediaPickerFragment.findMainFragmentOfCorodvaFragment(senderUuid, null, supportFragmentManager)
        val masterUuid = sender?.masterPageUuid ?: return
        CastlCordovaFragment.findCastlCordovaFragmentByUUID(masterUuid, supportFragmentManager, 0)?.triggerUpdateHandlerAsync(config.data, null)
    }

    override fun isChatVisible(roomId: String?): Boolean {
        // True only for the room on top and only while resumed. A paused activity reports false
        // even for that same room.
        return roomId != null && roomId == chatRoomId && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    }

    /**
     * Profiles
     */

    override fun showProfile(config: ProfileConfig?) {
        config ?: return
        val profileId = config.profileId
        val isOwn = profileId == CastlRestClient.getInstance().ownProfileId
        // A missing section falls to the no_section case.
        val section = config.section ?: ProfileConfig.UserProfileSection.no_section
        when (SwitchMaps.USER_PROFILE_SECTION[section.ordinal]) {
            // The Stargate opens in the completion of the tab change, which reads
            // currentTabFragment through stargateFragment.
            1 -> selectTab(TabBar.Tab.TAB_STARGATE) {
                stargateFragment()?.openStargate(profileId, config.data)
            }
            2 -> if (isOwn) {
                selectTab(TabBar.Tab.TAB_CHALLENGES, NoOpAction3)
            } else {
                openDetailsPage(DetailsPageConfig().apply { url = CastlCordovaFragmentType.CHALLENGES.getLoadingUrl(profileId) })
            }
            // When data carries postsShowFilteredPost, the profile overview is fetched and the
            // callback takes over. Otherwise the profile's posts page opens.
            3 -> config.data?.get("postsShowFilteredPost")?.asString?.let {
                CastlRestClient.getInstance().getProfileOverview(profileId, ProfileOverviewCallback(it, this, config))
            } ?: openDetailsPage(DetailsPageConfig().apply { url = CastlCordovaFragmentType.POSTS.getLoadingUrl(profileId) })
            4 -> openDetailsPage(DetailsPageConfig().apply {
                url = CastlCordovaFragmentType.FRIENDS.getLoadingUrl(profileId)
                title = getString(R.string.drawer_friends)
            })
            else -> if (isOwn) {
                // The own profile shows in its tab and is reloaded there; any other profile opens
                // as a profile details page.
                selectTab(TabBar.Tab.TAB_PROFILE, ProfileReloadAction(this))
            } else {
                openDetailsPage(DetailsPageConfig().apply { loadProfile = profileId })
            }
        }
    }

    override fun chooseProfilePic(callback: CastlCallback<Boolean>?) {
        // Allows one image, made square by the picker's post-processing.
        val config = ChooseMediaConfig().apply {
            setMaxMediaCount(1)
            setPostProcessing(listOf(ChooseMediaConfig.Mode.enforce_square))
            setType(ChooseMediaConfig.Type.image)
        }
        chooseMedia(config, object : CastlCallback<List<MediaAsset>?>() {
            override fun onResult(assets: List<MediaAsset>?) {
                // With no chosen asset the callback gets false and nothing is uploaded.
                val asset = assets?.getOrNull(0) ?: run {
                    callback?.onResult(false)
                    return
                }
                val ownProfileId = CastlRestClient.getInstance().ownProfileId
                CastlRestClient.getInstance().setProfilePic(this@MainActivity, ownProfileId, Uri.parse(asset.identifier), object : CastlCallback<OkResponse>() {
                    override fun onResult(response: OkResponse?) {
                        // A null response counts as a failure.
                        val ok = response?.isOk == true
                        if (ok) {
                            // Posted straight to EventBus rather than through
                            // publishAppNotification, so no native action is checked.
                            // onAppNotification reloads nothing when only pics changed.
                            EventBus.getDefault().post(ProfileChangedNotification().apply {
                                this.profileId = ownProfileId
                                properties = listOf(ProfileChangedNotification.ProfileChangedProperty.pics)
                            })
                            profileViewModel.reloadProfile()
                        }
                        callback?.onResult(ok)
                    }
                })
            }
        })
    }

    override fun getLocation(callback: CastlCallback<Location>?) {
        callback ?: return
        // Plugin actions without a thread hop arrive on the web view's bridge thread.
        handler.post { locationViewModel.requestLocation(this, LocationResultAction(callback)) }
    }

    /**
     * Page actions
     */

    override fun lockUi() {
        // Posted like unlockUi, so a lock and an unlock from the same thread apply in that order.
        // While the flag is set, the window takes no touches.
        handler.post { window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) }
    }

    override fun unlockUi() {
        handler.post { window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) }
    }

    override fun publishAppNotification(notification: AppNotification?) {
        notification ?: return
        // With ignoreNative a page skips the native handling, and the notification still goes out
        // below.
        if (notification is ActionNotification && !notification.ignoreNative) {
            // Queued on the main handler, so the native action never runs inside this call, even
            // when the call comes from the main thread.
            notification.nativeAction?.let { handler.post { onNativeAction(it, notification) } }
        }
        EventBus.getDefault().post(notification)
    }

    private fun onNativeAction(action: ActionNotification.NativeAction, notification: ActionNotification) {
        AppLogger.debug(TAG, "native action $notification")
        val data = notification.data
        when (action) {
            ActionNotification.NativeAction.openStargate -> {
                val options = data?.takeIf { it.isJsonObject }?.asJsonObject
                // Without a profileId in a JSON object, the own profile opens.
                val profileId = options?.get("profileId")?.asLong ?: CastlRestClient.getInstance().ownProfileId
                selectTab(TabBar.Tab.TAB_STARGATE) {
                    stargateFragment()?.openStargate(profileId, options)
                }
            }
            ActionNotification.NativeAction.openGalaxy -> openDetailsPage(DetailsPageConfig().apply {
                url = "/stars/overview/galaxy"
                title = getString(R.string.my_stars_title)
            })
            ActionNotification.NativeAction.openPurchaseStars -> openDetailsPage(DetailsPageConfig().apply {
                url = "/stars/purchase/options"
                title = getString(R.string.drawer_get_stars)
            })
            ActionNotification.NativeAction.openAppTab -> {
                val name = data?.takeIf { it.isJsonPrimitive }?.asString ?: return
                // For example, "chat" becomes "TAB_CHAT". A name that matches no tab is ignored.
                TabBar.Tab.values().firstOrNull { it.name == "TAB_" + name.uppercase() }?.let { selectTab(it, NoOpAction4) }
            }
            ActionNotification.NativeAction.animateIncomingStars -> {
                val incoming = data?.takeIf { it.isJsonPrimitive }?.asLong ?: return
                // A missing count counts as 0. For example, 120 stars and 30 incoming rain from
                // 120 up to 150, then the real count is reloaded.
                val stars = profileViewModel.starCount.value ?: 0L
                StarRainEffect.showStarRain(this, findViewById(R.id.fragment_container_main), stars, stars + incoming)
                profileViewModel.loadStarCount()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAppNotification(notification: AppNotification) {
        val ownProfileId = CastlRestClient.getInstance().ownProfileId
        if (AppNotification.WEBVIEW_RENDERER_CRASHED_NOTIFICATION == notification.name) {
            // The screen that held the crashed web view starts over with a new one.
            notification.windowUuid?.let {
                MediaPickerFragment.findMainFragmentOfCorodvaFragment(it, null, supportFragmentManager)?.init()
            }
        } else if (notification is ProfileChangedNotification && notification.profileId == ownProfileId) {
            // Only changes to the own profile that include stars reload the count; any other
            // notification is ignored here.
            if (notification.properties?.contains(ProfileChangedNotification.ProfileChangedProperty.stars) == true) {
                profileViewModel.loadStarCount()
            }
        }
    }

    /**
     * Push messages and deep links, as extras of the intent LoginActivity starts this with.
     */
    private fun handleIntent(intent: Intent?) {
        val extras = intent?.extras ?: return
        val json = JsonObject()
        // Every extra becomes a string property, or JSON null for a null value, for Gson to map
        // onto RemoteMessageData.
        for (key in extras.keySet()) {
            json.addProperty(key, extras.get(key)?.toString())
        }
        AppLogger.debug(TAG, "handleIntent $json")
        val message = CastlRestClient.getGson().fromJson(json, RemoteMessageData::class.java)
        val ownProfileId = CastlRestClient.getInstance().ownProfileId
        val bet = json.get("challenges_bet")?.asString
        val reply = json.get("challenges_reply")?.asString
        // For example, own id 7, bet b1 and reply r2 give
        // "/profile/7/challenges/b1/details;reply=r2". This is used only when a bet is present.
        val challenge = DetailsPageConfig().apply {
            url = "/profile/$ownProfileId/challenges/$bet/details" + (reply?.let { ";reply=$it" } ?: "")
        }
        val action = message.action
        // A message without an action is treated as a deep link, and it does something only when
        // it carries a challenges_bet extra.
        if (action == null) {
            // deep link into a challenge
            if (bet != null) selectTab(TabBar.Tab.TAB_CHALLENGES, DelayedOpenAction(this, challenge))
            return
        }
        // Values 1 to 24 and 35 switch to the challenges tab and open the challenge when the
        // extras name a bet. The other groups open their page at once or switch tab, and any
        // unlisted value does nothing.
        when (SwitchMaps.REMOTE_MESSAGE_ACTION[action.ordinal]) {
            in 1..24, 35 -> selectTab(TabBar.Tab.TAB_CHALLENGES, if (bet != null) DelayedOpenAction(this, challenge) else NoOpAction5)
            in 25..30, 42, 43 -> DelayedOpenAction(this, DetailsPageConfig().apply {
                url = "/stars/overview/galaxy"
                title = getString(R.string.my_stars_title)
            }).invoke()
            31, 32 -> DelayedOpenAction(this, DetailsPageConfig().apply {
                url = CastlCordovaFragmentType.FRIENDS.getLoadingUrl(ownProfileId)
                title = getString(R.string.drawer_friends)
            }).invoke()
            33 -> DelayedOpenAction(this, DetailsPageConfig().apply { url = CastlCordovaFragmentType.INVITES_LIST.getLoadingUrl(ownProfileId) }).invoke()
            34, 44 -> selectTab(TabBar.Tab.TAB_CHAT, NoOpAction6)
            in 36..40 -> selectTab(TabBar.Tab.TAB_STAGE, NoOpAction7)
            41 -> DelayedOpenAction(this, DetailsPageConfig().apply { url = CastlCordovaFragmentType.BRIDGE_BANNER.getLoadingUrl(ownProfileId) }).invoke()
            in 45..47 -> DelayedOpenAction(this, DetailsPageConfig().apply { url = CastlCordovaFragmentType.NOTIFICATIONS.getLoadingUrl(ownProfileId) }).invoke()
        }
    }

    /**
     * Keyboard: the same height tracking as LoginActivity.
     */
    private fun installKeyboardListener() {
        val density = resources.displayMetrics.density
        val root = window.decorView.findViewById<ViewGroup>(android.R.id.content)
        var previousHeightDiff = 0
        root.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()
            root.getWindowVisibleDisplayFrame(r)
            val size = Point()
            windowManager.defaultDisplay.getSize(size)
            // Pixels hidden below the visible frame. Converting to dp keeps the 100 threshold the
            // same on every screen density.
            val heightDiff = size.y - r.bottom
            val dp = (heightDiff / density).toInt()
            // For example, at density 2.5, 750 px is 300 dp, which is over 100 and changed, so a
            // primary event goes out.
            if (dp > 100 && dp != previousHeightDiff) {
                EventBus.getDefault().post(PrimaryHeightDiffModel(heightDiff))
            } else if (dp != previousHeightDiff && previousHeightDiff - dp > 100) {
                EventBus.getDefault().post(SecondaryHeightDiffModel(heightDiff))
            }
            // Kept in dp, the same unit as the value it is compared with.
            previousHeightDiff = dp
        }
        // The window pans instead of resizing, and onKeyboardChanged sets the content height
        // itself.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    /**
     * The default thread mode runs this on the posting thread; the layout listener above posts
     * from the main thread.
     */
    @Subscribe
    fun onKeyboardChanged(changed: HeightDiffModel) {
        AppLogger.debug(TAG, "Keyboard Changed " + changed.heightDiff)
        val view = window.decorView.findViewById<View>(android.R.id.content)
        val layoutParams = view.layoutParams
        // The full height is captured on the first event, before any shrink.
        if (oldHeight == 0) oldHeight = view.height
        layoutParams.height = if (changed.heightDiff > 0) {
            // For example, an old height of 2000, a diff of 750 and a 120 px header give 1370. A
            // diff of 0 or less restores 2000.
            oldHeight - changed.heightDiff + resources.getDimension(R.dimen.accordion_header_height).toInt()
        } else {
            oldHeight
        }
        view.layoutParams = layoutParams
        view.invalidate()
    }
}
