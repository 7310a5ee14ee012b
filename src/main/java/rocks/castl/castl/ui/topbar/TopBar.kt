/*
 * A custom ConstraintLayout top bar that inflates its child views, looks each one up by the id
 * stored in an Item entry, and reports taps to a TopBarItemListener taken from the hosting
 * Context. Callers push state in through property setters; each setter refreshes its views, mostly
 * through posted or delayed runnables and ViewEffects animations. detailsPageConfig drives most of
 * the bar: it picks which item groups show, swaps menu and close, sets transparency, the wings
 * icon and the title. The constructor must inflate before init runs, because init and the setters
 * it triggers look up the inflated children.
 */
package rocks.castl.castl.ui.topbar

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.auth.AppLogger
import app.media.CountFormatter
import app.media.ViewEffects
import app.ui.action.EmptyAction
import androidx.transition.ChangeBounds
import androidx.transition.Transition
import androidx.transition.TransitionManager
import rocks.castl.castl.R
import rocks.castl.castl.model.config.DetailsPageConfig
import rocks.castl.castl.restclient.mobileapi.data.Level
import rocks.castl.castl.restclient.mobileapi.data.ProfileOverview
import rocks.castl.castl.ui.badges.SelriVo
import rocks.castl.castl.ui.profile.KarmaMeterView

/**
 * Alias so callers can write TopBarItem instead of the nested TopBar.Item.
 */
typealias TopBarItem = TopBar.Item

class TopBar : ConstraintLayout {

    companion object {
        val TAG: String = TopBar::class.java.simpleName
    }

    /**
     * Each entry carries the id of a view in R.layout.view_top_bar; showOnly, isItemVisible and
     * the click wiring in init find views through viewId, so every id must exist in that layout.
     */
    enum class Item(val viewId: Int) {
        ITEM_CHAT_SETTINGS(R.id.chat_settings),
        ITEM_CHAT_PHANTOM(R.id.chat_phantom_chat),
        ITEM_GROUP_CHAT(R.id.top_bar_chat),
        ITEM_GROUP_TOOLS(R.id.top_bar_tools),
        ITEM_TOOLS_SEARCH(R.id.tools_search),
        ITEM_TOOLS_NOTIFICATIONS(R.id.tools_notifications),
        ITEM_LEVEL(R.id.top_bar_level),
        ITEM_WINGS(R.id.top_bar_wings),
        ITEM_STARS(R.id.top_bar_stars),
        ITEM_MENU(R.id.top_bar_menu),
        ITEM_CLOSE(R.id.action_close),
        ITEM_STAGE_STAGE(R.id.top_bar_stage_stage),
        ITEM_STAGE_FRIENDS(R.id.top_bar_stage_friends),
        ITEM_STAGE_PRIVATE(R.id.top_bar_stage_private)
    }

    /**
     * Implemented by the hosting Context (see the constructor) to receive taps on bar items.
     */
    interface TopBarItemListener {
        fun onItemClick(item: TopBarItem)
    }

    /**
     * Unlike the guarded setters below, this one always calls updateTitle, even when the same
     * title is assigned again.
     */
    var title: String? = null
        set(title) {
            field = title
            updateTitle()
        }

    /**
     * The old value is saved into previousDetailsPageConfig before the new one is stored, because
     * updateForConfig compares the two to decide whether the wings icon changes.
     */
    var detailsPageConfig: DetailsPageConfig? = null
        set(value) {
            previousDetailsPageConfig = field
            field = value
            updateForConfig()
        }

    /**
     * Holds the config that was replaced by the last detailsPageConfig assignment; it is read only
     * by updateForConfig.
     */
    var previousDetailsPageConfig: DetailsPageConfig? = null

    /**
     * Guarded by equality, so assigning a value equal to the current one skips the refresh and its
     * 333 ms delayed update.
     */
    var profileOverview: ProfileOverview? = null
        set(profileOverview) {
            if (field != profileOverview) {
                field = profileOverview
                updateProfileOverview()
            }
        }

    /**
     * Same equality guard as profileOverview; only a changed Level calls updateLevel.
     */
    var level: Level? = null
        set(value) {
            if (field != value) {
                field = value
                updateLevel()
            }
        }

    /**
     * Only VISIBLE counts, so both INVISIBLE and GONE report false.
     */
    fun isItemVisible(item: TopBarItem): Boolean {
        val view = findViewById<View>(item.viewId)
        return view.visibility == View.VISIBLE
    }

    /**
     * Switches both elevation and background tint together: transparent means elevation 0 with the
     * parsed color tint, opaque means elevation 5 with a white tint.
     */
    var transparent = false
        set(value) {
            field = value
            elevation = if (value) 0f else 5f
            backgroundTintList = if (value) ColorStateList.valueOf(Color.parseColor("#88000000")) else ColorStateList.valueOf(
                context.getColor(R.color.white)
            )
        }

    /**
     * updateNotifications bases the badge on notificationsCount alone, so changing this flag only
     * triggers a refresh.
     */
    var notifications = false
        set(value) {
            field = value
            updateNotifications()
        }

    /**
     * Any value above zero shows the badge; it is reassigned and refreshed even when unchanged.
     */
    var notificationsCount = 0
        set(value) {
            field = value
            updateNotifications()
        }

    /**
     * Only a real change animates the phantom chat icon's tint: black to colorPrimary when turning
     * on, and back when turning off; the field is stored after the animation has started.
     */
    var phantomChatActive = false
        set(value) {
            if (field != value) {
                if (value) {
                    val toolbarPhantomChatImageView =
                        findViewById<AppCompatImageView>(TopBarItem.ITEM_CHAT_PHANTOM.viewId)
                    ViewEffects.animator.tint(
                        toolbarPhantomChatImageView as AppCompatImageView,
                        context.getColor(R.color.black),
                        context.getColor(R.color.colorPrimary)
                    );
                } else {
                    val toolbarPhantomChatImageView =
                        findViewById<AppCompatImageView>(TopBarItem.ITEM_CHAT_PHANTOM.viewId)
                    ViewEffects.animator.tint(
                        toolbarPhantomChatImageView as AppCompatImageView,
                        context.getColor(R.color.colorPrimary), context.getColor(R.color.black)
                    );
                }
            }
            field = value
        }

    /**
     * Doubles or halves the bar's layout height with a ChangeBounds transition on the root view,
     * e.g. a height of 56 px becomes 112 px and then 56 px again. This assumes a fixed pixel
     * height; integer halving drops the remainder, so an odd starting height such as 57 collapses
     * to 28.
     */
    var extended = false
        set(value) {
            AppLogger.debug(TAG, "extended from ${field} to ${value}")
            if (field == value) {
                return
            }

            // Stored before the transition is built, so the start delay and the listener callbacks
            // below all read the new value.
            field = value
            val targetViewGroup = rootView as ViewGroup
            val transition = ChangeBounds()
            // Extending starts at once; collapsing waits 100 ms.
            transition.setStartDelay(if (extended) 0L else 100L)
            // Stage buttons fade out as collapsing starts and fade in once extending is done
            transition.addListener(object : Transition.TransitionListener {
                override fun onTransitionStart(transition: Transition) {
                    if (!extended) {
                        ViewEffects.animator.fade(
                            extended,
                            rootView.findViewById<View>(TopBarItem.ITEM_STAGE_STAGE.viewId),
                            100
                        ) {}
                        ViewEffects.animator.fade(
                            extended,
                            rootView.findViewById<View>(TopBarItem.ITEM_STAGE_FRIENDS.viewId),
                            100
                        ) {}
                        ViewEffects.animator.fade(
                            extended,
                            rootView.findViewById<View>(TopBarItem.ITEM_STAGE_PRIVATE.viewId),
                            100
                        ) {}
                    }
                }

                override fun onTransitionEnd(transition: Transition) {
                    if (extended) {
                        ViewEffects.animator.fade(
                            extended,
                            rootView.findViewById<View>(TopBarItem.ITEM_STAGE_STAGE.viewId),
                            100
                        ) {}
                        ViewEffects.animator.fade(
                            extended,
                            rootView.findViewById<View>(TopBarItem.ITEM_STAGE_FRIENDS.viewId),
                            100
                        ) {}
                        ViewEffects.animator.fade(
                            extended,
                            rootView.findViewById<View>(TopBarItem.ITEM_STAGE_PRIVATE.viewId),
                            100
                        ) {}
                    }
                }

                override fun onTransitionCancel(transition: Transition) {}
                override fun onTransitionPause(transition: Transition) {}
                override fun onTransitionResume(transition: Transition) {}
            })
            // Must run before layoutParams change so ChangeBounds captures the starting bounds and
            // animates to the new height.
            TransitionManager.beginDelayedTransition(targetViewGroup, transition)
            // This LayoutParams resolves to ConstraintLayout.LayoutParams, so the cast assumes the
            // bar's parent is a ConstraintLayout.
            val lp = layoutParams as LayoutParams
            lp.height = if (extended) {
                lp.height * 2
            } else {
                lp.height / 2
            }
            layoutParams = lp
        }

    /**
     * Checked only by the three stage buttons; a tap on a locked stage button returns before any
     * press animation or listener call.
     */
    var lockedItems: List<TopBarItem> = ArrayList()

    /**
     * Starts at 0 rather than null, so the reset() in init does count as a change and hides the
     * stars container.
     */
    var stars: Long? = 0L
        set(value) {
            if (field != value) {
                field = value
                updateStars()
            }
        }

    /**
     * Null when the Context does not implement TopBarItemListener; taps then only animate.
     */
    private var listener: TopBarItemListener? = null

    /**
     * Only the XML inflation constructors exist; this one passes a default style of 0.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        AppLogger.enableTag(TAG)
        // Inflating with this as the root attaches the layout's children to the bar, which init's
        // findViewById calls depend on.
        inflate(context, R.layout.view_top_bar, this)
        listener = context as? TopBarItemListener
        init()
    }

    /**
     * Each assignment goes through its setter: a null config switches close back to menu and
     * clears the title, a null stars value fades the stars out, and a null profileOverview hides
     * the level container. The last one is skipped when profileOverview is already null, as it is
     * during init.
     */
    fun reset() {
        AppLogger.debug(TAG, "reset")
        detailsPageConfig = null
        title = null
        stars = null
        profileOverview = null
    }

    /**
     * Manages only the tools, chat, stars and level items; entries passed outside those four are
     * still shown, and all other views are left as they are. Example: showOnly(ITEM_GROUP_CHAT)
     * hides tools, stars and level and shows chat, while showOnly() hides all four.
     */
    fun showOnly(vararg showItems: TopBarItem) {
        val allItems = listOf(
            TopBarItem.ITEM_GROUP_TOOLS,
            TopBarItem.ITEM_GROUP_CHAT,
            TopBarItem.ITEM_STARS,
            TopBarItem.ITEM_LEVEL
        )

        val hideItems = allItems.filter { !showItems.contains(it) }

        // Hides are posted first; showing waits 333 ms so the 200 ms fade-outs finish before
        // anything fades in.
        postDelayed({
            for (hideItem in hideItems) {
                val hideView = findViewById<View>(hideItem.viewId)
                ViewEffects.animator.fade(false, hideView, 200) { hideView.visibility = View.GONE }
            }
        }, 0)

        postDelayed({
            for (showItem in showItems) {
                val showView = findViewById<View>(showItem.viewId)
                showView.visibility = VISIBLE
                ViewEffects.animator.fade(true, showView, 200) {}
            }
        }, 333)
    }

    /**
     * Re-applies the bar for the current detailsPageConfig; it is called from that property's
     * setter after the field is stored.
     */
    fun updateForConfig() {
        val config = detailsPageConfig
        // With no config, only the close button changes to menu; item groups hidden by an earlier
        // showOnly stay hidden, and transparency keeps its last value.
        if (config == null) {
            ViewEffects.animator.crossfade(findViewById<View>(TopBarItem.ITEM_CLOSE.viewId)) {
                findViewById<View>(TopBarItem.ITEM_CLOSE.viewId).visibility = View.GONE
                findViewById<View>(TopBarItem.ITEM_MENU.viewId).visibility = View.VISIBLE
                ViewEffects.animator.pulse(findViewById<View>(TopBarItem.ITEM_MENU.viewId)) {
                }
            }
        } else {
            val url = config.url
            // Example: a url containing "chats/12" shows only the chat group, while
            // "chats/12/edit" or "chats/create" hide all four managed items.
            if (url != null && url.contains("chats/") && !url.contains("edit") && !url.contains("create")) {
                showOnly(TopBarItem.ITEM_GROUP_CHAT)
            } else {
                showOnly()
            }
            transparent = config.transparentTopBar
            ViewEffects.animator.crossfade(findViewById<View>(TopBarItem.ITEM_MENU.viewId)) {
                findViewById<View>(TopBarItem.ITEM_MENU.viewId).visibility = View.GONE
                findViewById<View>(TopBarItem.ITEM_CLOSE.viewId).visibility = View.VISIBLE
                ViewEffects.animator.pulse(findViewById<View>(TopBarItem.ITEM_CLOSE.viewId)) {
                }
            }
        }
        val wings = findViewById<AppCompatImageView>(TopBarItem.ITEM_WINGS.viewId)
        // Swap the wings icon only when switching between no config and a config
        if (previousDetailsPageConfig != null || detailsPageConfig != null) {
            if (previousDetailsPageConfig == null || detailsPageConfig == null) {
                ViewEffects.animator.crossfade(wings) {
                    wings.setImageDrawable(
                        wings.context.getDrawable(
                            if (detailsPageConfig == null) R.drawable.ic_wings_full else R.drawable.ic_home
                        )
                    )
                    ViewEffects.animator.pulse(wings, EmptyAction::invoke)
                }
            }
        }
        // Goes through the title setter, so a null config also fades the title out.
        title = detailsPageConfig?.title
    }

    /**
     * The meter works on a 0–100 scale, so a Level whose progress is 0.42 targets 42.0. A null
     * level sets 0 at once without animation; otherwise the bounce and animateValue run only when
     * the target differs exactly, as floats, from the meter's current value.
     */
    fun updateLevel() {
        val levelContainer = findViewById<ConstraintLayout>(TopBarItem.ITEM_LEVEL.viewId)
        levelContainer.findViewById<AppCompatTextView>(R.id.level_text).text =
            level?.level?.toString()
        val carma = levelContainer.findViewById<KarmaMeterView>(R.id.level_karma)
        if (level == null) {
            carma.value = 0.0f
        } else if ((level?.progress?.toFloat() ?: 0.0f) * 100.0f != carma.value) {
            ViewEffects.animator.bounce(levelContainer) {
                // The start value is read inside the bounce callback, so the animation begins from
                // whatever the meter shows at that moment.
                val args = carma.value
                carma.animateValue(args, (level?.progress?.toFloat() ?: 0.0f) * 100.0f)
            }
        }
    }

    /**
     * The badge is visible only for a count above zero, but the count is written to the SelriVo
     * view in every case, including 0.
     */
    fun updateNotifications() {
        ViewEffects.animator.setBadgeVisible(
            notificationsCount > 0,
            findViewById<View>(R.id.tools_notification_hint)
        )
        findViewById<SelriVo>(R.id.tools_notification_hint).count = notificationsCount
    }


    /**
     * Called once from the constructor after inflation. transparent is set before reset, and
     * reset's config-null path leaves transparency untouched, so the bar starts transparent.
     */
    fun init() {
        transparent = true
        reset()
        ViewEffects.animator.apply {
            findViewById<AppCompatImageView>(TopBarItem.ITEM_CHAT_SETTINGS.viewId).setOnClickListener {
                // Each plain item runs the press animation (scale 0.85, 200 ms) and passes the
                // listener call as press's callback.
                press(it, 0.85f, 200) {
                    listener?.onItemClick(TopBarItem.ITEM_CHAT_SETTINGS)
                }
            }
            findViewById<AppCompatImageView>(TopBarItem.ITEM_CHAT_PHANTOM.viewId).setOnClickListener {
                press(it, 0.85f, 200) {
                    listener?.onItemClick(TopBarItem.ITEM_CHAT_PHANTOM)
                }
            }
            findViewById<AppCompatImageView>(TopBarItem.ITEM_TOOLS_SEARCH.viewId).setOnClickListener {
                press(it, 0.85f, 200) {
                    listener?.onItemClick(TopBarItem.ITEM_TOOLS_SEARCH)
                }
            }
            findViewById<AppCompatImageView>(TopBarItem.ITEM_TOOLS_NOTIFICATIONS.viewId).setOnClickListener {
                press(it, 0.85f, 200) {
                    listener?.onItemClick(TopBarItem.ITEM_TOOLS_NOTIFICATIONS)
                }
            }
            findViewById<AppCompatImageView>(TopBarItem.ITEM_WINGS.viewId).setOnClickListener {
                press(it, 0.85f, 200) {
                    listener?.onItemClick(TopBarItem.ITEM_WINGS)
                }
            }
            findViewById<AppCompatImageView>(TopBarItem.ITEM_MENU.viewId).setOnClickListener {
                press(it, 0.85f, 200) {
                    listener?.onItemClick(TopBarItem.ITEM_MENU)
                }
            }
            findViewById<AppCompatImageView>(TopBarItem.ITEM_CLOSE.viewId).setOnClickListener {
                press(it, 0.85f, 200) {
                    listener?.onItemClick(TopBarItem.ITEM_CLOSE)
                }
            }
            findViewById<ConstraintLayout>(TopBarItem.ITEM_STARS.viewId).setOnClickListener {
                press(it, 0.85f, 200) {
                    listener?.onItemClick(TopBarItem.ITEM_STARS)
                }
            }
            findViewById<ConstraintLayout>(TopBarItem.ITEM_LEVEL.viewId).setOnClickListener {
                press(it, 0.85f, 200) {
                    listener?.onItemClick(TopBarItem.ITEM_LEVEL)
                }
            }
            // The three stage buttons act as a single-select group. The first relative compound
            // drawable is resized to a 16 dp square, because setCompoundDrawablesRelative uses the
            // drawable's own bounds, and the other compound drawable slots are cleared.
            findViewById<AppCompatTextView>(TopBarItem.ITEM_STAGE_STAGE.viewId).apply {
                compoundDrawablesRelative[0]?.let { drawable ->
                    val size = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        16.0f,
                        resources.displayMetrics
                    ).toInt()
                    drawable.bounds = Rect(0, 0, size, size)
                    setCompoundDrawablesRelative(drawable, null, null, null)
                }
                setOnClickListener {
                    if (lockedItems.contains(TopBarItem.ITEM_STAGE_STAGE)) {
                        return@setOnClickListener
                    }
                    // On selection, the other two stage buttons lose their text and padding, and
                    // this one gets 4 dp padding and its formatted label. The delayed ChangeBounds
                    // transition animates the resulting width changes.
                    press(it, 0.85f, 200) {
                        listener?.onItemClick(TopBarItem.ITEM_STAGE_STAGE)
                        TransitionManager.beginDelayedTransition(rootView as ViewGroup, ChangeBounds())
                        rootView.findViewById<AppCompatTextView>(TopBarItem.ITEM_STAGE_FRIENDS.viewId)
                            .apply {
                                text = null
                                compoundDrawablePadding = 0
                            }
                        rootView.findViewById<AppCompatTextView>(TopBarItem.ITEM_STAGE_PRIVATE.viewId)
                            .apply {
                                text = null
                                compoundDrawablePadding = 0
                            }
                        compoundDrawablePadding = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            4.0f,
                            resources.displayMetrics
                        ).toInt()
                        text = String.format(
                            resources.getString(R.string.stage_feed_button_tpl),
                            resources.getString(R.string.stage_feed_stage)
                        )
                    }
                }
            }
            // Same setup as the stage button; when selected it shows the friends label and clears
            // the other two.
            findViewById<AppCompatTextView>(TopBarItem.ITEM_STAGE_FRIENDS.viewId).apply {
                compoundDrawablesRelative[0]?.let { drawable ->
                    val size = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        16.0f,
                        resources.displayMetrics
                    ).toInt()
                    drawable.bounds = Rect(0, 0, size, size)
                    setCompoundDrawablesRelative(drawable, null, null, null)
                }
                setOnClickListener {
                    if (lockedItems.contains(TopBarItem.ITEM_STAGE_FRIENDS)) {
                        return@setOnClickListener
                    }
                    press(it, 0.85f, 200) {
                        listener?.onItemClick(TopBarItem.ITEM_STAGE_FRIENDS)
                        TransitionManager.beginDelayedTransition(rootView as ViewGroup, ChangeBounds())
                        rootView.findViewById<AppCompatTextView>(TopBarItem.ITEM_STAGE_STAGE.viewId)
                            .apply {
                                text = null
                                compoundDrawablePadding = 0
                            }
                        rootView.findViewById<AppCompatTextView>(TopBarItem.ITEM_STAGE_PRIVATE.viewId)
                            .apply {
                                text = null
                                compoundDrawablePadding = 0
                            }
                        compoundDrawablePadding = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            4.0f,
                            resources.displayMetrics
                        ).toInt()
                        text = String.format(
                            resources.getString(R.string.stage_feed_button_tpl),
                            resources.getString(R.string.stage_feed_friends)
                        )
                    }
                }
            }
            // Same setup again; when selected it shows the own label and clears the stage and
            // friends buttons.
            findViewById<AppCompatTextView>(TopBarItem.ITEM_STAGE_PRIVATE.viewId).apply {
                compoundDrawablesRelative[0]?.let { drawable ->
                    val size = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        16.0f,
                        resources.displayMetrics
                    ).toInt()
                    drawable.bounds = Rect(0, 0, size, size)
                    setCompoundDrawablesRelative(drawable, null, null, null)
                }
                setOnClickListener {
                    if (lockedItems.contains(TopBarItem.ITEM_STAGE_PRIVATE)) {
                        return@setOnClickListener
                    }
                    press(it, 0.85f, 200) {
                        listener?.onItemClick(TopBarItem.ITEM_STAGE_PRIVATE)
                        TransitionManager.beginDelayedTransition(rootView as ViewGroup, ChangeBounds())
                        rootView.findViewById<AppCompatTextView>(TopBarItem.ITEM_STAGE_STAGE.viewId)
                            .apply {
                                text = null
                                compoundDrawablePadding = 0
                            }
                        rootView.findViewById<AppCompatTextView>(TopBarItem.ITEM_STAGE_FRIENDS.viewId)
                            .apply {
                                text = null
                                compoundDrawablePadding = 0
                            }
                        compoundDrawablePadding = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            4.0f,
                            resources.displayMetrics
                        ).toInt()
                        text = String.format(
                            resources.getString(R.string.stage_feed_button_tpl),
                            resources.getString(R.string.stage_feed_own)
                        )
                    }
                }
            }
        }
    }

    /**
     * The runnable reads profileOverview when it runs, so the latest value wins. A null overview
     * fades out and clears the level container right away. A non-null one sets the level text and
     * the karma colors after 333 ms, matching showOnly's show delay, and does not change the
     * container's visibility.
     */
    fun updateProfileOverview() {
        postDelayed({
            val profileOverview = profileOverview
            if (profileOverview == null) {
                val levelContainer = findViewById<ConstraintLayout>(TopBarItem.ITEM_LEVEL.viewId)
                ViewEffects.animator.fade(false, levelContainer, 200) {
                    levelContainer.findViewById<AppCompatTextView>(R.id.level_text).text = null
                    levelContainer.visibility = View.GONE
                }
            } else {
                val levelContainer = findViewById<ConstraintLayout>(TopBarItem.ITEM_LEVEL.viewId)
                levelContainer.findViewById<AppCompatTextView>(R.id.level_text).text =
                    profileOverview.level?.level?.toString()
                levelContainer.findViewById<KarmaMeterView>(R.id.level_karma).apply {
                    isWideStroke = true
                    setColors(
                        profileOverview.settings?.carmaColor1,
                        profileOverview.settings?.carmaColor2
                    )
                }
            }
        }, if (profileOverview == null) 0 else 333)
    }

    /**
     * Follows the same pattern as updateProfileOverview: null fades out and clears the stars
     * container right away, and a value is formatted with CountFormatter after 333 ms without
     * re-showing the container.
     */
    fun updateStars() {
        postDelayed({
            if (stars == null) {
                val starsContainer = findViewById<ConstraintLayout>(TopBarItem.ITEM_STARS.viewId)
                ViewEffects.animator.fade(false, starsContainer, 200) {
                    starsContainer.findViewById<AppCompatTextView>(R.id.star_text).text = null
                    starsContainer.visibility = View.GONE
                }
            } else {
                findViewById<AppCompatTextView>(R.id.star_text).text =
                    CountFormatter.formatCountLarge(stars ?: 0L)
            }
        }, if (stars == null) 0 else 333)
    }

    /**
     * Posted, so it runs on the UI thread after the current message. Blank titles such as "  "
     * count as missing and fade the title out.
     */
    fun updateTitle() {
        post {
            if (title != null && title?.isNotBlank() == true) {
                findViewById<AppCompatTextView>(R.id.top_bar_title).apply {
                    // Made visible before the fade-in, because the fade-out path leaves the view
                    // GONE.
                    visibility = View.VISIBLE
                    text = title
                }
                ViewEffects.animator.fade(
                    true, findViewById<AppCompatTextView>(R.id.top_bar_title), 200
                ) {
                }
            } else {
                ViewEffects.animator.fade(
                    false, findViewById<AppCompatTextView>(R.id.top_bar_title), 200
                ) {
                    findViewById<AppCompatTextView>(R.id.top_bar_title).apply {
                        visibility = View.GONE
                        text = null
                    }
                }
            }
        }
    }
}
