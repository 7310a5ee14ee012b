/*
 * Binds a feed of posts into a RecyclerView and reserves each slot where position % 7 == 2 for a
 * banner ad, which stays collapsed until an ad loads. A full bind runs for a bind with no payload,
 * a null post or an ad slot. It goes through bindPost, which calls a chain of bind helpers; each
 * helper finds its own sub-views in the row's ConstraintLayout and sets text, visibility, images
 * and new click listeners. An UpdateKind payload reruns only the helpers that kind touches. User
 * actions leave through FeedPresenter, mostly keyed by the adapter position captured at bind time,
 * and the nested listener, span and runnable classes reach it through the adapter's accessors.
 * State shared across rows includes four looping players lent to galleries in turn, a map of
 * pending star counts drained by PendingUpdatesRunnable on the main looper, and per-holder lists
 * that keep image targets and comment mentions between binds.
 */
package app.feed.adapter

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import app.feed.adapter.StageViewModel.UpdateKind
import app.auth.AppLogger
import app.media.AvatarBitmap
import app.media.CircleImage
import app.media.ViewEffects

import androidx.appcompat.widget.ListPopupWindow

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import kotlin.jvm.internal.Ref
import retrofit2.Call

import rocks.castl.castl.R
import rocks.castl.castl.model.api.Profile
import rocks.castl.castl.model.api.UserProfile
import rocks.castl.castl.restclient.CastlRestClient
import rocks.castl.castl.restclient.mobileapi.data.MediaType
import rocks.castl.castl.restclient.mobileapi.data.Post
import rocks.castl.castl.restclient.mobileapi.data.ProfileMinimal
import rocks.castl.castl.restclient.mobileapi.data.ProfileOverview
import rocks.castl.castl.restclient.mobileapi.data.properties.ProfileType
import rocks.castl.castl.stars.AngryStar
import rocks.castl.castl.stars.AnimatedStar
import rocks.castl.castl.stars.CryStar
import rocks.castl.castl.stars.DevilStar
import rocks.castl.castl.stars.HappyStar
import rocks.castl.castl.stars.LoveStar
import rocks.castl.castl.stars.OhStar
import rocks.castl.castl.stars.WinkStar
import rocks.castl.castl.ui.profile.NgoHologram

/**
 * Rows index stageViewModel.posts directly by adapter position, so ad slots take up entries of
 * that list as well, and the entry at an ad position is never bound as a post. profileOverview is
 * only kept in a public var, and allowActions is only read back through isAutoPlay().
 */
class StageAdapter(
    private val context: Context,
    private val stageViewModel: StageViewModel,
    profileOverview: ProfileOverview?,
    private val itemClickListener: FeedPresenter,
    private val allowActions: Boolean
) : RecyclerView.Adapter<StageAdapter.PostViewHolder>() {

    /**
     * Created once from the context and reused for every row and handed to each GalleryAdapter
     * built in bindPlayer.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    var profileOverview: ProfileOverview? = profileOverview
    /**
     * Index of the next player in players to lend out; bindPlayer increments it after each use and
     * wraps it back to 0 once it passes the last index.
     */
    private var playerIndex = 0
    private val positionTopMargins = mutableMapOf<Int, Int>()
    /**
     * Four players, each set to loop its current item, created together with the adapter.
     * bindPlayer lends them in turn, so the fifth media post bound gets the same player as the
     * first.
     */
    val players = Array(4) {
        SimpleExoPlayer.Builder(context).build()
            .apply { repeatMode = Player.REPEAT_MODE_ALL }
    }
    /**
     * Runs the delayed emoji star reveals that bindCurrencies posts, on the context's main looper.
     */
    private val mainHandler = Handler(context.mainLooper)

    /**
     * Exposed through handler(); PendingUpdatesRunnable uses it to remove its own queued copies
     * before draining the map.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Maps a position to the star count still waiting to be sent. It is a plain HashMap, read by
     * a runnable that runs on the main looper through handler.
     */
    private val pendingCommentCountUpdates: MutableMap<Int, Int> = HashMap()

    /**
     * The single drain runnable for pendingCommentCountUpdates, handed out through hideRunnable();
     * it is assigned in init because it needs a reference to this adapter.
     */
    private val scrollListener: PendingUpdatesRunnable

    /**
     * Zero-width lookaheads, so splitting keeps every character and only cuts before a mention
     * tag, before a '#' followed by at least one character, and before each whitespace character.
     * For example "Hi @{{7}} #go" splits into "Hi", " ", "@{{7}}", " ", "#go".
     */
    private val mentionPattern = "(?=@\\{\\{[0-9]+\\}\\})|(?=#.+)|(?=\\s+)".toRegex()
    /**
     * Checked with matches(), so it must cover the whole token: "@{{7}}" qualifies, while
     * "@{{7}}x" stays plain text.
     */
    private val mentionTagPattern = "@\\{\\{[0-9]+\\}\\}".toRegex()
    /**
     * Needs at least one character after '#', so a lone "#" token is copied as plain text without
     * a span.
     */
    private val hashtagPattern = "#.+".toRegex()

    /**
     * The seven icons are built once per adapter. bindCurrencies uses them as keys of its per-bind
     * map and resets their bounds on each bind.
     */
    private val devilStarIcon = AnimatedStar.getIcon(context, DevilStar::class.java)
    private val loveStarIcon = AnimatedStar.getIcon(context, LoveStar::class.java)
    private val winkStarIcon = AnimatedStar.getIcon(context, WinkStar::class.java)
    private val happyStarIcon = AnimatedStar.getIcon(context, HappyStar::class.java)
    private val ohStarIcon = AnimatedStar.getIcon(context, OhStar::class.java)
    private val cryStarIcon = AnimatedStar.getIcon(context, CryStar::class.java)
    private val angryStarIcon = AnimatedStar.getIcon(context, AngryStar::class.java)

    /**
     * Runs after the property initializers above, so the players and icons already exist when the
     * observer and the drain runnable are created.
     */
    init {
        registerAdapterDataObserver(AdapterObserver())
        scrollListener = PendingUpdatesRunnable(this)
    }

    /**
     * Nested listeners, spans and runnables hold only the adapter, and they reach the presenter
     * through this accessor.
     */
    fun actions(): FeedPresenter = itemClickListener

    /**
     * Returns the live map rather than a copy; counts written through it are what
     * PendingUpdatesRunnable later sends through addStars.
     */
    fun starCounts(): MutableMap<Int, Int> = pendingCommentCountUpdates

    fun handler(): Handler = handler

    /**
     * Lets outside code post or remove the drain runnable on handler(); removing it cancels a
     * pending drain.
     */
    fun hideRunnable(): Runnable = scrollListener

    /**
     * Returns the constructor's allowActions flag unchanged.
     */
    fun isAutoPlay(): Boolean = allowActions

    /**
     * Counts every entry, including those at ad positions and null entries; bindPost turns a null
     * entry into a zero-size hidden row.
     */
    override fun getItemCount(): Int {
        return stageViewModel.posts.size
    }

    // Every seventh item, starting at position 2, is an ad
    override fun getItemViewType(position: Int): Int {
        // Returns 0 for an ad and 1 for a post. For example 9 % 7 == 2 makes position 9 an ad,
        // while 7 % 7 == 0 makes position 7 a post.
        return if (position % 7 == 2) 0 else 1
    }

    /**
     * Post rows are inflated as they are. Ad rows are inflated collapsed, and their listener grows
     * or collapses them depending on the load result.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostViewHolder {
        val view = if (viewType == 1) {
            inflater.inflate(R.layout.view_post_item, parent, false) as ConstraintLayout
        } else {
            val bView = inflater.inflate(R.layout.view_post_ad, parent, false) as ConstraintLayout
            val adView = bView.findViewById<AdView>(R.id.adView)
            val layoutParams = bView.layoutParams as RecyclerView.LayoutParams

            // Zero height and no margins keep an unfilled ad slot from taking space in the list
            // until onAdLoaded gives it content height and a top margin.
            layoutParams.height = 0
            layoutParams.setMargins(0, 0, 0, 0)
            bView.layoutParams = layoutParams

            adView.visibility = View.GONE
            // The listener gets the adView, the creation-time layout params and the container,
            // because it resizes the container from the ad callbacks.
            adView.adListener = BannerAdListener(adView, layoutParams, bView)
            // The first request is sent as soon as the holder is created; onViewRecycled sends
            // another request each time an ad holder is recycled.
            adView.loadAd(AdRequest.Builder().build())
            bView
        }

        // Both row kinds share PostViewHolder, so the holder's init adds its comment-field
        // listeners only when the inflated layout has R.id.comment.
        return PostViewHolder(view, view.context)
    }

    /**
     * Partial rebinding. Ad rows and binds with no payload fall through to bindPost; otherwise
     * only the first payload decides which helpers run, and the rest of the row keeps what an
     * earlier bind set.
     */
    override fun onBindViewHolder(
        holder: PostViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Ads get no partial updates; bindPost returns at once for them, so an ad row is left
        // exactly as its listener last sized it.
        if (getItemViewType(position) == 0) {
            return bindPost(holder, position)
        }
        val post = if (payloads.isEmpty()) {
            // If payload is empty, bind the full post data
            return bindPost(holder, position)
        } else {
            // The payload path reads the entry directly; a null entry is passed on to bindPost,
            // which collapses the row.
            stageViewModel.posts[position]
        }

        if (post != null) {
            holder.postItemView.visibility = View.VISIBLE
            // Elevation and layout params are set again because an earlier bind of a null entry
            // may have left this row with zero-size params.
            holder.postItemView.elevation = holder.elevation
            holder.postItemView.layoutParams =
                RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                ).also {
                    it.topMargin = holder.topMargin
                }

            // Compares the author id with the REST client's own profile id; bindStars uses the
            // result to pick the star drawable and passes it to both star listeners.
            val own = post.profile?.id == CastlRestClient.getInstance().ownProfileId

            val postLayout = holder.postItemView
            // Records the bound position on the row view; the attach listener logs this tag.
            postLayout.tag = position
            postLayout.setOnClickListener {
                itemClickListener.openPostPage(position)
            }

            // Only the first payload is read. When RecyclerView merges several notifications into
            // one bind, the kinds after the first are ignored.
            when (payloads.firstOrNull()) {
                UpdateKind.ALL -> {
                    bindPost(holder, position)
                }

                UpdateKind.STARS,
                UpdateKind.EMOIJI_STARS -> {
                    bindStars(
                        postLayout,
                        post,
                        position,
                        own
                    )
                    bindCurrencies(
                        postLayout,
                        post,
                        position,
                        payloads.firstOrNull() == UpdateKind.EMOIJI_STARS,
                        false,
                        true
                    )
                    bindBestDonator(
                        postLayout,
                        post,
                        position,
                        holder
                    )
                }

                // A comment update only pulses the comment counter: commentHighlight is true, and
                // the star counters are refreshed without animation.
                UpdateKind.COMMENT -> {
                    bindCurrencies(
                        postLayout,
                        post,
                        position,
                        emojiStars = false,
                        commentHighlight = true,
                        playAnimation = false,
                    )
                }

                UpdateKind.CHALLENGE_BET -> {
                    bindChallengeBet(
                        postLayout,
                        post,
                        position
                    )
                }

                // Referenced profiles feed three places: mention links in the post text, mentions
                // in the quoted post, and the star double strip. All three are rebound when the
                // profiles arrive.
                UpdateKind.REFERENCED_PROFILES -> {
                    bindUserMention(
                        postLayout,
                        post,
                        position
                    )
                    bindReferenceClick(
                        postLayout,
                        post,
                        position,
                        holder
                    )
                    bindReferencedProfiles(
                        postLayout,
                        post,
                        holder,
                    )
                }

                else -> {
                }
            }
        } else {
            // A null post takes the full path so that bindPost can shrink the row to zero size and
            // hide it.
            bindPost(holder, position)
        }
    }

    /**
     * Releases per-row resources when a holder returns to the pool; this runs before the holder is
     * bound to any other position.
     */
    override fun onViewRecycled(holder: PostViewHolder) {
        super.onViewRecycled(holder)
        AppLogger.debug(TAG, "onViewRecycled")
        // findViewById returns null in layouts without R.id.adView, so only ad rows request a new
        // ad here.
        holder.postItemView.findViewById<AdView>(R.id.adView)?.let {
            it.loadAd(AdRequest.Builder().build())
        }

        // The hologram is released on recycle; bindNgoBanner calls reset() on it at the next bind.
        holder.postItemView.findViewById<NgoHologram>(R.id.ngo_banner_hologram)?.let { hologram ->
            hologram.release()
        }
    }

    /**
     * Without a picture URL, draws a letter avatar: the first character of the name, or "A" when
     * the name is null or blank, and gender "m" when it is null. For example the name "zoe" gives
     * "z". The avatar always uses a 0.05 border width, so borderWidth only applies to downloaded
     * pictures.
     */
    fun loadProfileImage(
        profile: ProfileMinimal?,
        image: AppCompatImageView,
        borderColor: Int,
        borderWidth: Float,
        targets: MutableList<Target>
    ) {
        if (profile?.profilePic == null) {
            val name = profile?.name
            val initial = if (name != null && !name.isBlank()) name.substring(0, 1) else "A"
            image.setImageBitmap(
                CircleImage.cropCircleWithBorder(
                    AvatarBitmap.createAvatar(
                        initial,
                        profile?.gender ?: "m"
                    ),
                    borderColor,
                    0.05f,
                    null
                )
            )
        } else {
            // Targets are kept in the holder so the image loader does not lose them
            val target = BitmapLoadCallback(targets, image, borderColor, borderWidth)
            // The list comes from the holder and is shared by every picture in the row, so several
            // pending targets can sit in it at once until each one removes itself.
            targets.add(target)
            Picasso.get().load(profile.profilePic).into(target)
        }
    }

    /**
     * Shows the top donor only when bestDonation is above 0 and bestDonor is set. For example,
     * bestDonation 0 hides the box even when a donor is present.
     */
    fun bindBestDonator(
        postLayout: ConstraintLayout,
        post: Post,
        position: Int,
        postViewHolder: PostViewHolder
    ) {
        val donatorLayout = postLayout.findViewById<ConstraintLayout>(R.id.best_donator)
        if (post.bestDonation <= 0 || post.bestDonor == null) {
            return donatorLayout.run {
                visibility = View.GONE
            }
        }
        // Scale is forced to 0 on every bind, so the scale-in effect plays on each full bind and
        // on each STARS payload bind.
        donatorLayout.run {
            visibility = View.VISIBLE
            scaleX = 0f
            scaleY = 0f
            ViewEffects.effects.scaleIn(this) { }
        }
        val image = donatorLayout.findViewById<AppCompatImageView>(R.id.best_donator_profile_pic)
        // Cleared before the new picture is set or loaded, so a recycled row does not briefly show
        // the previous post's donor.
        image.setImageDrawable(null)

        if (post.bestDonor.profilePic == null) {
            image.setImageBitmap(
                CircleImage.cropCircleWithBorder(
                    AvatarBitmap.createAvatar(
                        if (post.bestDonor.name.isBlank()) "A" else post.bestDonor.name.substring(0, 1),
                        null
                    ),
                    image.context.getColor(R.color.colorSecondary),
                    0.05f,
                    null
                )
            )
        } else {
            loadProfileImage(
                post.bestDonor,
                image,
                image.context.getColor(R.color.colorSecondary),
                0.05f,
                postViewHolder.postBreak
            )
        }
        // The click passes the position, not the donor, so the presenter has to look up the donor
        // from its own data.
        donatorLayout.setOnClickListener {
            ViewEffects.effects.clickBounce(it, null, null) {
                itemClickListener.showBestDonor(position)
            }
        }
    }

    /**
     * Shows a challenge bet box with "#hashtag", a picture and the pot total. With no bet, the box
     * is hidden and its click listener removed.
     */
    @SuppressLint("SetTextI18n")
    fun bindChallengeBet(
        postLayout: ConstraintLayout,
        post: Post,
        position: Int
    ) {
        val challengeLayout = postLayout.findViewById<ConstraintLayout>(R.id.challenge_bet_layout)
        val bet = post.challengeBet
        if (bet == null) {
            challengeLayout.setOnClickListener(null)
            return challengeLayout.run { visibility = View.GONE }
        }
        challengeLayout.findViewById<AppCompatTextView>(R.id.challenge_bet_title).run {
            text = "#${bet.hashtag}"
        }
        val media = bet.media
        // Image media show their own url, while any other media type uses its poster; with no
        // media at all, url is null and no load is started.
        val url = if (media != null && media.type == MediaType.image) {
            media.url
        } else {
            media?.poster
        }
        if (url != null) {
            val creator = Picasso.get().load(url)
            // Loaded at 720 by 405 pixels and centre-cropped, the same sizing as the quoted-post
            // and link previews.
            creator.resize(
                720,
                405
            )
            creator.centerCrop()
            creator.into(challengeLayout.findViewById<ImageView>(R.id.challenge_bet_image))
        }
        val bestChallenge = challengeLayout.findViewById<AppCompatTextView>(R.id.challenge_bet_to_challenge)
        // A new listener is made on each bind, so it holds this bind's post and position.
        bestChallenge.setOnClickListener(CounterTapListener(bestChallenge, challengeLayout, this, post, position))

        challengeLayout.findViewById<AppCompatTextView>(R.id.challenge_bet_stars).run {
            // Shown as plain digits; the SuppressLint on this method covers this text and the
            // hashtag text.
            text = bet.gamblingPot.betStarsTotal.toString()
        }
        return challengeLayout.run { visibility = View.VISIBLE }
    }

    /**
     * Gives the row's ViewPager a new GalleryAdapter that holds the next shared player, plus a
     * fresh page-change listener and dots updater. With null or empty media, the pager loses its
     * adapter and the dots are hidden.
     */
    fun bindPlayer(
        layout: ConstraintLayout,
        post: Post,
        position: Int
    ) {
        val mediaPager =
            layout.findViewById<ViewPager>(R.id.media_pager)
        post.media?.also { media ->
            if (media.isNotEmpty()) {
                val pageBinder = GalleryPageBinder(
                    media,
                    mediaPager,
                    layout,
                    this,
                    post,
                    position
                )
                // The same updater is called with page 0 below for the first display and is handed
                // to the page listener for later pages.
                val dotsUpdater: (Int) -> Unit = PageDotsUpdater(
                    media,
                    mediaPager,
                    layout,
                    this,
                    post,
                    position
                )
                // Players are reused round-robin across bound posts
                mediaPager.adapter = GalleryAdapter(
                    inflater,
                    post.id,
                    media,
                    players[playerIndex++],
                    ResetCallback(pageBinder),
                    ItemActionForwarder(
                        mediaPager,
                        layout,
                        this,
                        post,
                        position
                    )
                )
                // Wraps after the increment: with 4 players the index goes 0, 1, 2, 3, and resets
                // to 0 right after players[3] is lent.
                if (playerIndex > players.size - 1) {
                    playerIndex = 0
                }
                val pageChangeListener = PageChangeListener(
                    dotsUpdater,
                    pageBinder
                )
                // Clears the listeners of earlier binds, so a recycled pager reports page changes
                // only for the post it shows now.
                mediaPager.clearOnPageChangeListeners()
                mediaPager.addOnPageChangeListener(pageChangeListener)

                // Dots show only for two or more media; a single item hides them and never calls
                // the updater.
                layout.findViewById<AppCompatTextView>(R.id.dots).run {
                    visibility =
                        if (media.size > 1) {
                            dotsUpdater(0)
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                }
            } else {
                mediaPager.adapter = null
                layout.findViewById<AppCompatTextView>(R.id.dots).run {
                    visibility = View.GONE
                }
            }
        } ?: layout.findViewById<AppCompatTextView>(R.id.dots).run {
            visibility = View.GONE
        }
        // isEmpty() == false holds only for a non-null, non-empty list, so null media also hides
        // the pager.
        mediaPager.visibility = if (post.media?.isEmpty() == false) View.VISIBLE else View.GONE
    }

    /**
     * Installs a new menu listener on each bind so the menu acts on the post and position now in
     * the row.
     */
    fun bindPostMenu(
        postLayout: ConstraintLayout,
        post: Post,
        position: Int
    ) {
        val menu = postLayout.findViewById<AppCompatImageView>(R.id.post_menu)
        menu.setOnClickListener(
            PostMenuClickListener(
                postLayout,
                this,
                post,
                position
            )
        )
    }

    /**
     * Shows an NGO banner with name and picture only for authors whose profile type is ngo. The
     * hologram is reset on both the hidden and the shown path before anything else.
     */
    fun bindNgoBanner(
        layout: ConstraintLayout,
        post: Post,
        viewHolder: PostViewHolder
    ) {
        val ngoLayout = layout.findViewById<ConstraintLayout>(R.id.ngo_banner)
        val profile = post.profile
        if (profile == null || profile.type != ProfileType.ngo) {
            ngoLayout.apply {
                visibility = View.GONE
            }.findViewById<NgoHologram>(R.id.ngo_banner_hologram)
                .reset()
            return
        } else {
            ngoLayout.findViewById<NgoHologram>(R.id.ngo_banner_hologram)
                .reset()
        }

        ngoLayout.apply {
            visibility = View.VISIBLE
        }.findViewById<AppCompatTextView>(R.id.ngo_banner_ngo_name).run {
            text = profile.name
        }

        // Cleared and made visible before the avatar or the download is applied, so the previous
        // post's picture does not remain while loading.
        val image = ngoLayout.findViewById<AppCompatImageView>(R.id.ngo_profile_pic)
        image.setImageDrawable(null)
        image.visibility = View.VISIBLE

        if (profile.profilePic == null) {
            image.setImageBitmap(
                CircleImage.cropCircleWithBorder(
                    AvatarBitmap.createAvatar(
                        if (profile.name.isBlank()) "A" else profile.name.substring(
                            0,
                            1
                        ),
                        profile.gender
                    ),
                    -1,
                    0.05f,
                    null
                )
            )
        } else {
            loadProfileImage(
                profile,
                image,
                -1,
                0.05f,
                viewHolder.postBreak
            )
        }
        val profilePic = image
        // Opens the profile by the id captured at bind time, not by position.
        profilePic.setOnClickListener {
            ViewEffects.effects.clickBounce(it, null, null) {
                itemClickListener.showProfileById(profile.id)
            }
        }
    }

    fun bindUserMention(
        postLayout: ConstraintLayout,
        post: Post,
        position: Int
    ) {
        val mentionText = SpannableStringBuilder()
        // index is the start of the current token in the built text, so each span covers exactly
        // what this token appended.
        post.text.split(mentionPattern).forEach { token ->
            val index = mentionText.length
            when {
                mentionTagPattern.matches(token) -> {
                    // The regex only lets digits in, so toLongOrNull fails only for an id too long
                    // for Long; such a token appends nothing and gets no span.
                    token.removePrefix("@{{").removeSuffix("}}").toLongOrNull()?.also { id ->
                        post.referencedProfiles?.firstOrNull {
                            it.id == id
                        }?.also {
                            mentionText.append("@${it.name}")
                            mentionText.setSpan(
                                ProfileLinkSpan(
                                    it,
                                    index,
                                    token,
                                    mentionText,
                                    this,
                                    post,
                                    position
                                ),
                                index,
                                mentionText.length,
                                0
                            )
                        } ?: mentionText.append(token)
                        // Set in both cases: over "@name" when the profile resolved, or over the
                        // raw token when it did not.
                        mentionText.setSpan(
                            UserIdLinkSpan(
                                id,
                                index,
                                token,
                                mentionText,
                                this,
                                post,
                                position
                            ),
                            index,
                            mentionText.length,
                            0
                        )
                    }
                }

                hashtagPattern.matches(token) -> {
                    mentionText.append(token)
                    mentionText.setSpan(
                        TagLinkSpan(
                            token,
                            mentionText,
                            this,
                            post,
                            position
                        ),
                        index,
                        mentionText.length,
                        0
                    )
                }

                else -> {
                    mentionText.append(token)
                }
            }
        }

        val mention =
            postLayout.findViewById<AppCompatTextView>(R.id.text)
        mention.text = mentionText
        // Without LinkMovementMethod the TextView would not route taps to the ClickableSpans.
        mention.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Fills the author header: name, chief badge, level pill, relative date, optional location and
     * a bordered picture that opens the author's profile.
     */
    fun bindProfile(
        postLayout: ConstraintLayout,
        post: Post,
        position: Int,
        viewHolder: PostViewHolder
    ) {
        val profileName =
            postLayout.findViewById<AppCompatTextView>(R.id.profile_name)
        profileName.text = post.profile?.name

        val clanChief =
            postLayout.findViewById<AppCompatImageView>(R.id.profile_chief)
        clanChief.run {
            visibility = if (post.profile?.isClanChief == true) View.VISIBLE else View.GONE
        }

        val profileLevel =
            postLayout.findViewById<AppCompatTextView>(R.id.profile_level)
        // Level falls back to 0 when the author or its level is missing.
        profileLevel.text = postLayout.resources.getString(
            R.string.level_pill,
            post.profile?.lvl ?: 0L
        )

        val date =
            postLayout.findViewById<AppCompatTextView>(R.id.date)
        // Relative text is computed once at bind time against the current clock, so it does not
        // advance while the row stays on screen.
        date.text =
            DateUtils.getRelativeTimeSpanString(post.createdAt.time).toString()

        val location = post.location
        val locationView =
            postLayout.findViewById<AppCompatTextView>(R.id.location)
        locationView.text = location
        // Hidden when location is null, empty or only whitespace.
        locationView.visibility =
            if (location.isNullOrBlank()) View.GONE else View.VISIBLE

        val image =
            postLayout.findViewById<AppCompatImageView>(R.id.profile_pic)
        // Cleared first; when the post has no profile, no load starts and the picture stays empty.
        image.setImageDrawable(null)
        post.profile?.also {
            // Online authors get the online colour and a 0.05 border width. Others get white with
            // width 0, which only affects downloaded pictures, since the letter avatar always uses
            // 0.05.
            val borderColor = if (it.isOnline == true) {
                image.context.getColor(R.color.colorOnline)
            } else {
                image.context.getColor(R.color.white)
            }
            loadProfileImage(
                it,
                image,
                borderColor,
                if (it.isOnline == true) 0.05f else 0f,
                viewHolder.postBreak
            )
        }
        val profilePic = image
        profilePic.setOnClickListener {
            ViewEffects.effects.clickBounce(it, null, null) {
                // Passes the position, so the presenter resolves the author from its own post
                // data.
                itemClickListener.showPostAuthorProfile(position)
            }
        }
    }

    /**
     * Prepares the comment box for the post now in this row and wires a focus listener, a popup
     * item listener, a text watcher and a send listener, all built with the same three holders.
     */
    fun bindComment(
        postLayout: ConstraintLayout,
        post: Post,
        position: Int,
        postViewHolder: PostViewHolder
    ) {
        // Detaching the popup's adapter and emptying the mention lists first keeps mentions picked
        // for the previous post in this row out of the new comment.
        postViewHolder.popup.setAdapter(null)
        postViewHolder.popup.dismiss()
        postViewHolder.secondaryProfiles.clear()
        postViewHolder.starDoubleSources.clear()
        // Ref.ObjectRef is Kotlin's mutable box; it gives each listener a shared slot it can read
        // and replace across calls.
        val keep = Ref.ObjectRef<String>().apply { element = "" }
        val editMask = Ref.ObjectRef<String>().apply { element = "" }
        val mentionQuery = Ref.ObjectRef<Call<*>?>()
        val commentLayout = postLayout.findViewById<ConstraintLayout>(
            R.id.comment_layout
        )
        val comment = commentLayout.findViewById<AppCompatEditText>(R.id.comment)

        // keep (the mention query), editMask (the text before the last edit) and mentionQuery (the
        // pending user search) start empty and null and are shared by the listeners below.
        comment.setOnFocusChangeListener(
            FocusDismissListener(
                postLayout,
                keep,
                editMask,
                mentionQuery,
                this,
                postViewHolder,
                position
            )
        )

        comment.setText(null)
        postViewHolder.popup
            .setOnItemClickListener(
                MentionSelectListener(
                    comment,
                    postLayout,
                    keep,
                    editMask,
                    mentionQuery,
                    this,
                    postViewHolder,
                    position
                )
            )

        // The previous watcher is kept on the holder so that it can be removed here; without this,
        // each rebind would stack one more watcher on the same EditText.
        comment.removeTextChangedListener(postViewHolder.commentWatcher)
        val watcher = MentionSearchWatcher(
            comment,
            postLayout,
            keep,
            editMask,
            mentionQuery,
            this,
            postViewHolder,
            position
        )
        comment.addTextChangedListener(watcher)
        // Stored so the next bind of this holder can detach it.
        postViewHolder.commentWatcher = watcher

        val commentSend =
            commentLayout.findViewById<AppCompatImageView>(R.id.send)
        commentSend.setOnClickListener(
            CommentSendClickListener(
                commentSend,
                postLayout,
                keep,
                editMask,
                mentionQuery,
                this,
                postViewHolder,
                position
            )
        )
    }

    /**
     * Fills the quoted-post box: text with mention and hashtag spans, author line, a link row when
     * the quote has only a url, and a preview image. With no reference post, the box is hidden and
     * unclickable.
     */
    fun bindReferenceClick(
        postLayout: ConstraintLayout,
        post: Post,
        position: Int,
        postViewHolder: PostViewHolder
    ) {
        val referencePostLayout =
            postLayout.findViewById<ConstraintLayout>(
                R.id.reference_post_layout
            )
        // The box click is set before the null check and is removed again at the end when there is
        // no reference post.
        referencePostLayout.setOnClickListener {
            itemClickListener.openPostDetails(position)
        }

        return post.referencePost?.also { referencePost ->

            val mentionText = SpannableStringBuilder()
            referencePost.text.split(mentionPattern).forEach { token ->
                val index = mentionText.length
                when {
                    mentionTagPattern.matches(token) -> {
                        token.removePrefix("@{{").removeSuffix("}}").toLongOrNull()?.also { id ->
                            post.referencedProfiles?.firstOrNull {
                                it.id == id
                            }?.also {
                                mentionText.append("@${it.name}")
                                mentionText.setSpan(
                                    ProfileMentionSpan(
                                        it,
                                        index,
                                        token,
                                        mentionText,
                                        referencePostLayout,
                                        this,
                                        position,
                                        post,
                                        postViewHolder,
                                    ),
                                    index,
                                    mentionText.length,
                                    0
                                )
                            } ?: mentionText.append(token)
                            mentionText.setSpan(
                                IdMentionSpan(
                                    id,
                                    index,
                                    token,
                                    mentionText,
                                    referencePostLayout,
                                    this,
                                    position,
                                    post,
                                    postViewHolder,
                                ),
                                index,
                                mentionText.length,
                                0
                            )
                        }
                    }

                    hashtagPattern.matches(token) -> {
                        mentionText.append(token)
                        mentionText.setSpan(
                            HashtagSpan(
                                token,
                                mentionText,
                                referencePostLayout,
                                this,
                                position,
                                post,
                                postViewHolder,
                            ),
                            index,
                            mentionText.length,
                            0
                        )
                    }

                    else -> {
                        mentionText.append(token)
                    }
                }
            }

            // The link views start hidden on each bind and are shown only for a url-only quote, so
            // a recycled row does not keep an earlier link.
            referencePostLayout.findViewById<AppCompatTextView>(R.id.reference_post_text_url_title)
                .visibility = View.GONE
            referencePostLayout.findViewById<AppCompatTextView>(R.id.reference_post_url_url)
                .visibility = View.GONE
            referencePostLayout.findViewById<AppCompatImageView>(R.id.reference_post_url_open)
                .visibility = View.GONE

            val referenceUrl = referencePost.url
            // Link rows appear only when the quote has no first media item and does have a url.
            if (referencePost.media?.firstOrNull() == null && referenceUrl != null) {

                // One listener is shared by the title, host and open icon; it animates only for
                // the icon.
                val onLinkListener =
                    PostClickListener(
                        referencePostLayout,
                        this,
                        position,
                        post,
                        postViewHolder
                    )
                referencePostLayout.findViewById<AppCompatTextView>(R.id.reference_post_text_url_title).also { title ->
                    title.visibility = View.VISIBLE
                    title.text = referenceUrl.title
                    title.setOnClickListener(onLinkListener)
                }
                referencePostLayout.findViewById<AppCompatTextView>(R.id.reference_post_url_url).also { url ->
                    url.visibility = View.VISIBLE
                    // Uri.authority yields the host part, including any user info and port, or
                    // null when the url has none.
                    url.text = Uri.parse(referenceUrl.url).authority
                    url.setOnClickListener(
                        onLinkListener
                    )
                }
                referencePostLayout.findViewById<AppCompatImageView>(R.id.reference_post_url_open).also { open ->
                    open.visibility = View.VISIBLE
                    open.setOnClickListener(
                        onLinkListener
                    )
                }
            }
            val text = referencePostLayout.findViewById<AppCompatTextView>(R.id.reference_post_text)
            text.text = mentionText
            text.movementMethod = LinkMovementMethod.getInstance()

            referencePostLayout.findViewById<AppCompatTextView>(R.id.reference_post_profile_name).also {
                it.text = referencePost.profile?.name
            }

            referencePostLayout.findViewById<AppCompatImageView>(R.id.reference_post_profile_chief).also {
                it.visibility =
                    if (referencePost.profile?.isClanChief == true) View.VISIBLE else View.GONE
            }

            referencePostLayout.findViewById<AppCompatTextView>(R.id.reference_post_profile_level).also {
                it.text =
                    referencePostLayout.resources.getString(
                        R.string.level_pill,
                        referencePost.profile?.lvl ?: 0L
                    )
            }

            referencePostLayout.findViewById<AppCompatTextView>(R.id.reference_post_date).also {
                it.text = DateUtils.getRelativeTimeSpanString(
                    referencePost.createdAt.time
                ).toString()
            }

            val location = referencePost.location
            referencePostLayout.findViewById<AppCompatTextView>(R.id.reference_post_location).also {
                it.text = location
                it.visibility =
                    if (location.isNullOrBlank()) View.GONE else View.VISIBLE
            }
            val image =
                referencePostLayout.findViewById<AppCompatImageView>(R.id.reference_post_profile_pic)
            image.setImageDrawable(null)
            referencePost.profile?.also {
                loadProfileImage(
                    it,
                    image,
                    if (it.isOnline == true) image.context.getColor(R.color.colorOnline) else image.context.getColor(
                        R.color.white
                    ),
                    if (it.isOnline == true) 0.05f else 0f,
                    postViewHolder.postBreak
                )
            }
            loadProfileImage(
                referencePost.profile,
                image,
                if (referencePost.profile?.isOnline == true) image.context.getColor(R.color.colorOnline) else image.context.getColor(
                    R.color.white
                ),
                if (referencePost.profile?.isOnline == true) 0.05f else 0f,
                postViewHolder.postBreak
            )
            image.setOnClickListener(
                ProfileClickListener(
                    referencePost,
                    referencePostLayout,
                    this,
                    position,
                    post,
                    postViewHolder
                )
            )
            val referenceImage = referencePostLayout.findViewById<AppCompatImageView>(R.id.reference_post_preview)

            // A first media item makes the preview open the media viewer for the outer position.
            val firstMedia = referencePost.media?.firstOrNull()
            if (firstMedia != null) {
                referenceImage.setOnClickListener(
                    PositionClickListener(
                        referenceImage,
                        referencePost,
                        referencePostLayout,
                        this,
                        position,
                        post,
                        postViewHolder
                    )
                )
            }
            // Falls back to the link preview image when the first media has no image
            val imageUrl = firstMedia?.let {
                // Image media use their url and other types their poster. The elvis branch also
                // runs when a media item exists but that value is null; then the tap opens the
                // reference url and the quote's url preview image is used.
                if (it.type == MediaType.image) it.url else it.poster
            } ?: run {
                referenceImage.setOnClickListener(
                    ItemClickListener(
                        referencePost,
                        referencePostLayout,
                        this,
                        position,
                        post,
                        postViewHolder
                    )
                )
                referencePost.url?.image
            }

            // Uses the same 720 by 405 centre-cropped sizing as the other previews.
            if (imageUrl != null) {
                val creator = Picasso.get().load(imageUrl)
                creator.resize(
                    720,
                    405
                )
                creator.centerCrop()
                creator.into(referenceImage)
                referenceImage.visibility = View.VISIBLE
            } else {
                // With no image source, the preview loses its click listener and is hidden.
                referenceImage.setOnClickListener(null)
                referenceImage.visibility = View.GONE
            }
        }?.run {
            // also returns the non-null reference post, so this run makes the box visible only
            // when a quote exists.
            referencePostLayout.visibility = View.VISIBLE
        }
            ?: run {
                // Reached only when referencePost is null: the box loses the click set above and
                // is hidden.
                referencePostLayout.setOnClickListener(null)
                referencePostLayout.run {
                    visibility = View.GONE
                }
            }
    }

    /**
     * Picks one of four star drawables. The double variant is used when any star double is active;
     * the star is filled for own posts or when the viewer has given stars, and outlined otherwise.
     * For example, another user's post with starCountPersonal 3 and two active ids gets
     * stage_star_double.
     */
    fun bindStars(
        layout: ConstraintLayout,
        post: Post,
        position: Int,
        ownPost: Boolean
    ) {
        val postStar = layout.findViewById<AppCompatImageView>(R.id.star)
        postStar.setImageDrawable(
            if ((post.starDouble?.activeProfileIds?.size ?: 0) > 0) {
                if (ownPost) {
                    postStar.resources.getDrawable(R.drawable.stage_star_double, null)
                } else if (post.currencies.starCountPersonal > 0) {
                    postStar.resources.getDrawable(R.drawable.stage_star_double, null)
                } else {
                    postStar.resources.getDrawable(R.drawable.stage_star_outline_double, null)
                }
            } else {
                if (ownPost) {
                    postStar.resources.getDrawable(R.drawable.stage_star, null)
                } else if (post.currencies.starCountPersonal > 0) {
                    postStar.resources.getDrawable(R.drawable.stage_star, null)
                } else {
                    postStar.resources.getDrawable(R.drawable.stage_star_outline, null)
                }
            }
        )

        // Rebuilt on each bind so it holds this bind's post and ownership flag.
        postStar.setOnLongClickListener(
            LongPressListener(
                postStar,
                layout,
                this,
                post,
                ownPost,
                position
            )
        )

        postStar.setOnClickListener(
            StarTapListener(
                postStar,
                layout,
                this,
                post,
                ownPost,
                position
            )
        )
    }

    /**
     * Shows the star double strip for the union of active and inactive profile ids. It is tinted
     * with the secondary colour when any id is active and with the primary colour otherwise, stays
     * hidden when empty, and stays invisible until every id appears in referencedProfiles.
     */
    fun bindReferencedProfiles(
        layout: ConstraintLayout,
        post: Post,
        postViewHolder: PostViewHolder
    ) {
        // mutableSetOf keeps insertion order and drops duplicates, so an id that is both active
        // and inactive counts once, and active ids come first when the picture slots are filled.
        val profiles = mutableSetOf<Long>()
        profiles.addAll(post.starDouble?.activeProfileIds ?: listOf())
        profiles.addAll(post.starDouble?.inactiveProfileIds ?: listOf())
        val colorTint =
            if ((post.starDouble?.activeProfileIds?.size ?: 0) > 0) {
                layout.context.getColor(R.color.colorSecondary)
            } else {
                layout.context.getColor(R.color.colorPrimary)
            }
        layout.findViewById<View>(R.id.star_double_background).also {
            it.backgroundTintList = ColorStateList.valueOf(colorTint)
        }
        val doubleLayout = layout.findViewById<ConstraintLayout>(
            R.id.star_double_layout
        )

        if (profiles.size == 0) {
            doubleLayout.visibility = View.GONE
            // Cancels any animation still attached to the strip, so a running effect does not
            // bring it back after it is hidden.
            doubleLayout.animation?.also {
                it.cancel()
            }
            return
        }
        val userIds = profiles.filter {
            post.referencedProfiles?.any { p -> p.id == it } == true
        }

        // Hidden until every profile of the double is known
        if (userIds.size != profiles.size) {
            // Alpha 0 with INVISIBLE sets up the fade-in; a later bind, such as the
            // REFERENCED_PROFILES payload, finds the strip not VISIBLE and fades it in.
            doubleLayout.run {
                alpha = 0f
                visibility = View.INVISIBLE
            }
            return
        }

        // The fade runs only on the change from hidden to shown, so rebinding a strip already
        // shown does not replay it.
        if (doubleLayout.visibility != View.VISIBLE) {
            doubleLayout.run {
                visibility = View.VISIBLE
            }
            ViewEffects.effects.fade(
                true,
                doubleLayout
            )
        }

        val text = doubleLayout.findViewById<AppCompatTextView>(R.id.star_double_text)
        // One id shows that profile's name in the text; two or more show only the count, for
        // example 4 ids give the many-profiles string with 4.
        val textString = when (profiles.size) {
            0 -> null
            1 -> {
                post.referencedProfiles?.firstOrNull {
                    it.id == profiles.first()
                }?.let { profile ->
                    doubleLayout.resources.getString(
                        R.string.stage_star_double,
                        profile.name
                    )
                }
            }

            else -> {
                doubleLayout.resources.getString(
                    R.string.stage_star_double_many,
                    profiles.size
                )
            }
        }
        text.text = textString

        val overflow = doubleLayout.findViewById<AppCompatTextView>(R.id.star_double_overflow)
        // The overflow label counts profiles beyond the first two: 5 ids show "+3"; with 2 or
        // fewer it is hidden.
        overflow.visibility = if (profiles.size > 2) View.VISIBLE else View.GONE
        overflow.text = if (profiles.size > 2) "+${profiles.size - 2}" else "null"

        val doubleDouble = doubleLayout.findViewById<AppCompatTextView>(R.id.star_double_double)
        doubleDouble.visibility =
            if ((post.starDouble?.activeProfileIds?.size ?: 0) > 0) View.VISIBLE else View.GONE
        // Shows the active count plus one: 2 active ids give 3.
        doubleDouble.text =
            doubleDouble.context.getString(
                R.string.stage_star_double_double,
                (post.starDouble?.activeProfileIds?.size ?: 0) + 1
            )

        doubleDouble.setOnClickListener(
            ReloadTapListener(
                doubleDouble,
                profiles,
                colorTint,
                this,
                post,
                postViewHolder
            )
        )
        // The info icon shows only while no double is active, the opposite of the double-double
        // label's visibility.
        doubleLayout.findViewById<AppCompatImageView>(R.id.star_double_info).also {
            it.visibility =
                if ((post.starDouble?.activeProfileIds?.size ?: 0) > 0) View.GONE else View.VISIBLE
        }
        doubleLayout.findViewById<AppCompatImageView>(R.id.star_double_info)
            .setOnClickListener(
                ResetTapListener(
                    profiles,
                    colorTint,
                    this,
                    post,
                    postViewHolder
                )
            )

        // All three picture slots start hidden; each is shown again only when its profile is found
        // below.
        val image0 = doubleLayout.findViewById<AppCompatImageView>(R.id.star_double_profile_pic_0)
        doubleLayout.backgroundTintList = ColorStateList.valueOf(colorTint)
        doubleLayout.setOnClickListener(null)
        image0.visibility = View.GONE

        val image1 = doubleLayout.findViewById<AppCompatImageView>(R.id.star_double_profile_pic_1)
        doubleLayout.backgroundTintList = ColorStateList.valueOf(colorTint)
        doubleLayout.setOnClickListener(null)
        image1.visibility = View.GONE

        val image2 = doubleLayout.findViewById<AppCompatImageView>(R.id.star_double_profile_pic_2)
        doubleLayout.backgroundTintList = ColorStateList.valueOf(colorTint)
        doubleLayout.setOnClickListener(null)
        image2.visibility = View.GONE

        // Only the first three ids in set order reach a slot; the rest only count toward the
        // overflow label.
        profiles.forEachIndexed { index, id ->
            if (index > 2) return@forEachIndexed
            val profile = post.referencedProfiles
                ?.firstOrNull { it.id == id }

            if (profile == null) {
                return@forEachIndexed
            }
            val profileImageView = when (index) {
                2 -> image2
                1 -> image1
                0 -> image0
                else -> image0
            }
            profileImageView.setImageDrawable(null)
            profileImageView.visibility = View.VISIBLE

            // The third picture becomes a plain placeholder when more profiles follow
            if (index == 2 && profiles.size > 3) {
                // With four or more ids, the third slot gets a 64 by 64 single-colour circle
                // instead of a picture and gets no new click listener; with exactly three ids it
                // shows the third profile.
                val background = Bitmap.createBitmap(
                    64, 64,
                    Bitmap.Config.ARGB_8888
                )
                background.eraseColor(profileImageView.context.getColor(R.color.colorSecondaryVariant))
                profileImageView.setImageBitmap(
                    CircleImage.cropCircleWithBorder(
                        background,
                        colorTint,
                        0.05f,
                        null
                    )
                )
            } else {
                loadProfileImage(
                    profile,
                    profileImageView,
                    colorTint,
                    0.05f,
                    postViewHolder.postBreak
                )
                profileImageView.setOnClickListener(
                    ProfileFollowListener(
                        profile,
                        index,
                        doubleLayout,
                        profiles,
                        colorTint,
                        this,
                        post,
                        postViewHolder
                    )
                )
            }
        }
    }

    /**
     * Refreshes the star, personal star, double star and comment counters, and the emoji star
     * breakdown. Each counter is hidden and cleared first and shown again only when its value
     * calls for it; the two flags add pulses and the delayed emoji reveal.
     */
    fun bindCurrencies(
        postLayout: ConstraintLayout,
        post: Post,
        position: Int,
        emojiStars: Boolean,
        commentHighlight: Boolean,
        playAnimation: Boolean,
    ) {
        // The text is written after the check in every case, so a count of 0 leaves the view
        // hidden but holding "0".
        val starsCount = postLayout.findViewById<AppCompatTextView>(R.id.stars_count).apply {
            visibility = View.GONE
            text = null
        }
        post.currencies.starCount.also {
            if (it > 0) {
                starsCount.visibility = View.VISIBLE
            }
        }.also {
            if (it > 0 && playAnimation) {
                ViewEffects.effects.pulse(starsCount, 1, 333L) { }
            }
        }
        starsCount.text = post.currencies.starCount.toString()

        val myStarsCount = postLayout.findViewById<AppCompatTextView>(R.id.stars_count_my).apply {
            visibility = View.GONE
            text = null
        }
        // Same rule for the viewer's own stars: starCountPersonal 2 shows "2", and 0 keeps the
        // view hidden.
        post.currencies.starCountPersonal.also {
            if (it > 0) {
                myStarsCount.visibility = View.VISIBLE
            }
        }.also {
            if (it > 0 && playAnimation) {
                ViewEffects.effects.pulse(myStarsCount, 1, 333L) { }
            }
        }
        myStarsCount.text = post.currencies.starCountPersonal.toString()

        val doubleStarsCount =
            postLayout.findViewById<AppCompatTextView>(R.id.stars_count_double)
        // Visible only while a double is active; the pulse still runs whenever playAnimation is
        // set.
        doubleStarsCount.visibility =
            if ((post.starDouble?.activeProfileIds?.size ?: 0) > 0) View.VISIBLE else View.GONE
        if (playAnimation) {
            ViewEffects.effects.pulse(doubleStarsCount, 1, 333L) { }
        }
        // Uses starDouble.starCount, or 0 when the post has no double.
        doubleStarsCount.text = doubleStarsCount.context.getString(
            R.string.stage_star_double_stars,
            post.starDouble?.starCount ?: 0L
        )

        val commentsCount =
            postLayout.findViewById<AppCompatTextView>(R.id.comment_count).apply {
                visibility = View.GONE
                text = null
            }
        // The comment counter is made visible for every post, 0 included; only commentHighlight
        // adds the pulse.
        post.commentCount.also {
            commentsCount.visibility = View.VISIBLE
        }.also {
            if (commentHighlight) {
                ViewEffects.effects.pulse(commentsCount, 1, 333L) { }
            }
        }
        commentsCount.text = post.commentCount.toString()
        // A new tap listener on each bind holds the current flags and position.
        commentsCount.setOnClickListener(
            DelayedTapListener(
                commentsCount,
                this,
                post,
                playAnimation,
                commentHighlight,
                position,
                emojiStars
            )
        )

        val emojiStarsContainer =
            postLayout.findViewById<LinearLayout>(R.id.emoji_stars)

        val starsView = mutableMapOf<Drawable, Long>()

        val emojiViews = listOf(
            R.id.stars_count_emoji_1,
            R.id.stars_count_emoji_2,
            R.id.stars_count_emoji_3,
            R.id.stars_count_emoji_4,
            R.id.stars_count_emoji_5,
            R.id.stars_count_emoji_6,
            R.id.stars_count_emoji_7
        )
        // With emojiStars, all seven slots get the tap effect and keep their current visibility
        // for the delayed reveal. Without it, all seven are hidden, and the loop below shows the
        // ranked kinds that have counts.
        emojiViews.forEach {
            if (emojiStars) {
                ViewEffects.effects.applyTapEffect(
                    emojiStarsContainer.findViewById<AppCompatTextView>(it),
                    HideViewAction(
                        it,
                        emojiStarsContainer,
                        this,
                        post,
                        playAnimation,
                        commentHighlight,
                        position,
                        emojiStars
                    )
                )
            } else {
                emojiStarsContainer.findViewById<AppCompatTextView>(it).run {
                    visibility = View.GONE
                }
            }
        }
        // 32 dp converted to pixels, used as the square bounds of each emoji icon.
        val textScale =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                32f,
                emojiStarsContainer.resources.displayMetrics
            ).toInt()

        val postStars = post.currencies.stars
        // A post without a star breakdown hides the whole container before any slot is filled.
        if (postStars == null) {
            return emojiStarsContainer.run { visibility = View.GONE }
        }
        // Sum of all seven kinds; only its sign decides the container's visibility at the end.
        val totalStars = postStars.devil + postStars.love + postStars.wink + postStars.happy +
                postStars.oh + postStars.sad + postStars.angry
        starsView.putAll(
            listOf(
                devilStarIcon to postStars.devil,
                loveStarIcon to postStars.love,
                winkStarIcon to postStars.wink,
                happyStarIcon to postStars.happy,
                ohStarIcon to postStars.oh,
                cryStarIcon to postStars.sad,
                angryStarIcon to postStars.angry
            )
        )

        var starIndex = 0
        var delayStep = 4L
        // toMap on the sorted pairs yields an insertion-ordered map, so iteration follows the
        // StarSortComparator order.
        starsView.toList().sortedWith(StarSortComparator())
            .toMap()
            .forEach { (drawable, count) ->
                // Only the first three star kinds are shown
                if (starIndex > 2) {
                    return@forEach
                }
                val textId = when (starIndex) {
                    0 -> R.id.stars_count_emoji_1
                    1 -> R.id.stars_count_emoji_2
                    2 -> R.id.stars_count_emoji_3
                    3 -> R.id.stars_count_emoji_4
                    4 -> R.id.stars_count_emoji_5
                    5 -> R.id.stars_count_emoji_6
                    6 -> R.id.stars_count_emoji_7
                    else -> -1
                }
                if (textId != -1) {
                    emojiStarsContainer.findViewById<AppCompatTextView>(textId).also {
                        if (emojiStars) {
                            it.scaleX = 0f
                            it.scaleY = 0f
                            // Each reveal waits longer than the last. delayStep starts at 4, so
                            // the three slots are posted after 400, 500 and 600 ms, and each
                            // runnable receives the step value before its increment.
                            mainHandler.postDelayed(
                                VisibilityRunnable(
                                    it,
                                    count,
                                    drawable,
                                    starIndex,
                                    delayStep,
                                    100,
                                    emojiStarsContainer,
                                    totalStars,
                                    starsView,
                                    textScale,
                                    this,
                                    post,
                                    playAnimation,
                                    commentHighlight,
                                    position,
                                    emojiStars
                                ),
                                delayStep++ * 100
                            )
                        } else {
                            // Without the emoji reveal, a kind in the top three with count 0 is
                            // still hidden.
                            it.visibility = if (count > 0) View.VISIBLE else View.GONE
                        }
                    }.also {
                        // setCompoundDrawables uses the drawable's current bounds, unlike the
                        // WithIntrinsicBounds variant, so the bounds have to be set first.
                        drawable.setBounds(0, 0, textScale, textScale)
                        it.setCompoundDrawables(drawable, null, null, null)
                        it.text = count.toString()
                    }
                }
                starIndex++
            }
        emojiStarsContainer.run {
            // The container shows when any kind has stars, even if the three shown slots are
            // hidden.
            visibility = if (totalStars > 0) View.VISIBLE else View.GONE
        }
    }

    /**
     * Starts from a hidden, unclickable link box and fills it only when post.url is set; the
     * preview image is added only when the post has no media, quote or references.
     */
    fun bindUrl(layout: ConstraintLayout, post: Post, position: Int) {
        val urlLayout = layout.findViewById<ConstraintLayout>(R.id.url_layout)
        urlLayout.setOnClickListener(null)
        urlLayout.run { visibility = View.GONE }

        urlLayout.findViewById<AppCompatImageView>(R.id.url_open).setOnClickListener(null)
        post.url?.also { postUrl ->
            urlLayout.apply { visibility = View.VISIBLE }.setOnClickListener {
                itemClickListener.openPostUrl(position)
            }
            urlLayout.findViewById<AppCompatTextView>(R.id.url_title).also {
                it.text = postUrl.title
            }
            urlLayout.findViewById<AppCompatTextView>(R.id.url_url).also {
                it.text = Uri.parse(postUrl.url).authority
            }
            // The open icon gets its own listener carrying this post and position.
            urlLayout.findViewById<AppCompatImageView>(R.id.url_open).also {
                it.setOnClickListener(
                    ImageClickListener(
                        it,
                        this,
                        post,
                        position
                    )
                )
            }

            val previewLayout =
                urlLayout.findViewById<AppCompatImageView>(R.id.url_preview)
            // Cleared and hidden before the attachment check, so a recycled row does not keep an
            // earlier preview.
            previewLayout.visibility = View.GONE
            previewLayout.setImageDrawable(null)
            // The link preview is only shown when the post has no other attachments
            if (!post.media.isNullOrEmpty() || post.referencePost != null || !post.references.isNullOrEmpty() || post.url == null) {
                return
            }
            previewLayout.visibility = View.VISIBLE
            val creator = Picasso.get().load(postUrl.image)
            // Same 720 by 405 centre-cropped sizing as the other previews.
            creator.resize(720, 405)
            creator.centerCrop()
            creator.into(previewLayout)
        }
    }

    private class AdapterObserver : RecyclerView.AdapterDataObserver() {
        @Synchronized
        override fun onChanged() {
            super.onChanged()
        }
    }

    /**
     * Full bind of one row. Ad positions return at once; a null entry collapses the row to zero
     * size; otherwise every helper runs against the same post, position and holder.
     */
    private fun bindPost(
        holder: PostViewHolder,
        position: Int
    ) {
        if (getItemViewType(position) == 0) {
            return
        }
        AppLogger.debug(TAG, "position1 $position")
        val post = stageViewModel.posts[position]
        if (post != null) {
            holder.postItemView.run {
                visibility = View.VISIBLE
            }
            // The holder's 4 dp elevation and 32 dp top margin are applied again, because a
            // previous null bind may have collapsed this row.
            holder.postItemView.run {
                elevation = holder.elevation
            }
            holder.postItemView.layoutParams =
                RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                ).also {
                    it.topMargin = holder.topMargin
                }

            // Decides the drawable choice in bindStars; LongPressListener checks ownership again
            // on its own at press time.
            val own = post.profile?.id == CastlRestClient.getInstance().ownProfileId
            positionTopMargins[position] = 0

            AppLogger.debug(
                TAG,
                "post ${post.id} profile type ${post.profile?.type}"
            )

            val postLayout = holder.postItemView
            postLayout.tag = position
            postLayout.setOnClickListener {
                itemClickListener.openPostPage(position)
            }

            bindUserMention(
                postLayout,
                post,
                position
            )
            bindReferenceClick(
                postLayout,
                post,
                position,
                holder
            )
            bindChallengeBet(
                postLayout,
                post,
                position
            )
            bindReferencedProfiles(
                postLayout,
                post,
                holder
            )
            bindPostMenu(
                postLayout,
                post,
                position
            )
            // All animation flags are off, so a full bind shows the counters without pulses or the
            // delayed emoji reveal.
            bindCurrencies(
                postLayout,
                post,
                position,
                emojiStars = false,
                commentHighlight = false,
                playAnimation = false
            )
            bindStars(
                postLayout,
                post,
                position,
                own
            )
            bindUrl(
                postLayout,
                post,
                position
            )
            bindProfile(
                postLayout,
                post,
                position,
                holder
            )
            bindPlayer(
                postLayout,
                post,
                position
            )
            bindComment(
                postLayout,
                post,
                position,
                holder
            )
            bindNgoBanner(
                postLayout,
                post,
                holder
            )
            bindBestDonator(
                postLayout,
                post,
                position,
                holder
            )
        } else {
            AppLogger.debug(TAG, "hide1 at $position")
            // Zero-size params plus GONE make the slot take no space; a later bind of a real post
            // there sets MATCH_PARENT and WRAP_CONTENT again.
            return holder.postItemView.also {
                it.layoutParams =
                    RecyclerView.LayoutParams(0, 0)
            }.run {
                visibility = View.GONE
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(
        holder: PostViewHolder,
        position: Int
    ) {
        // Always a full bind. The payload overload above is the one RecyclerView calls, and it
        // falls back to bindPost itself.
        bindPost(holder, position)
    }

    /**
     * What the rows ask of the screen that shows them. Every position is the adapter position
     * captured when the row was last bound, so it counts the ad slots as well.
     */
    interface FeedPresenter {
        /**
         * Called by LongPressListener on a post the viewer does not own.
         */
        fun setupStars(it: Int)
        fun openPostUrl(it: Int)
        fun openMediaViewer(it: Int)
        fun openPostDetails(it: Int)
        fun openReferenceUrl(it: Int)
        fun showReportDialog(it: Int)
        fun openMediaViewerAt(position: Int, initialIndex: Int, seek: Long?, play: Boolean?)
        fun openChallengeDetails(it: Int)
        fun openEditPost(it: Int)
        fun openPostPage(it: Int)
        fun showPostAuthorProfile(it: Int)
        fun showProfileById(profileId: Long)
        /**
         * Called by PendingUpdatesRunnable with a position and the star count gathered for it.
         */
        fun addStars(it: Int, i: Int)
        /**
         * Receives the comment text with mentioned display names already replaced by @{{id}}
         * placeholders.
         */
        fun sendComment(media: Int, comment: String?)
        fun showBestDonor(it: Int)
        fun openCastlChief()
        fun confirmDeletePost(it: Int)
        fun showRecommendDialog(it: Int)
        /**
         * HashtagSpan passes the outer post's position and the token including its leading '#'.
         */
        fun openHashtag(it: Int, hashtag: String)
        fun openPostComments(it: Int)
    }

    /**
     * Collapses the ad container when loading fails and shows it once an ad is loaded
     */
    internal class BannerAdListener(private val adView: AdView, private val layoutParams: RecyclerView.LayoutParams, private val container: ConstraintLayout) : AdListener() {

        override fun onAdClosed() {
            AppLogger.debug(TAG, "onAdClosed")
        }

        /**
         * Restores the collapsed state from onCreateViewHolder: zero height, no margins, hidden
         * ad.
         */
        override fun onAdFailedToLoad(errorCode: Int) {
            val params = container.layoutParams as RecyclerView.LayoutParams
            params.height = 0
            params.setMargins(0, 0, 0, 0)
            container.layoutParams = params
            adView.visibility = View.GONE
        }

        /**
         * Expands the slot to wrap the ad, with a 32 dp top gap, and then shows the ad.
         */
        override fun onAdLoaded() {
            val params = container.layoutParams as RecyclerView.LayoutParams
            val context = adView.context
            val resources = context.resources
            val topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, resources.displayMetrics).toInt()
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            params.setMargins(0, topMargin, 0, 0)
            container.layoutParams = params
            adView.visibility = View.VISIBLE
        }

        override fun onAdOpened() {
            AppLogger.debug(TAG, "onAdOpened")
        }

        override fun onAdClicked() {
            AppLogger.debug(TAG, "onAdClicked")
        }
    }

    /**
     * Sets a loaded bitmap as circle image and drops itself from the kept targets
     */
    internal class BitmapLoadCallback(private val targets: MutableList<Target>, private val imageView: AppCompatImageView, private val borderColor: Int, private val borderWidth: Float) : Target {

        /**
         * Kotlin maps a member named finalize to the JVM finalizer, so this logs when the
         * collector reclaims the target.
         */
        fun finalize() {
            AppLogger.debug(TAG, "finalize " + this)
        }

        /**
         * Removing itself releases the holder's reference once the load has finished either way.
         */
        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
            targets.remove(this)
        }

        /**
         * A null bitmap leaves the view as it was; the target still removes itself.
         */
        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
            if (bitmap != null) {
                imageView.setImageBitmap(CircleImage.cropCircleWithBorder(bitmap, borderColor, borderWidth, null))
            }
            targets.remove(this)
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
    }

    class ProfileMentionSpan(private val profile: ProfileMinimal, private val index: Int, private val text: String, private val builder: SpannableStringBuilder, private val container: ConstraintLayout, private val adapter: StageAdapter, private val position: Int, private val post: Post, private val viewHolder: PostViewHolder) : ClickableSpan() {

        /**
         * Opens the mentioned profile by its resolved id.
         */
        override fun onClick(widget: View) {
            adapter.actions().showProfileById(profile.id)
        }
    }

    class IdMentionSpan(private val id: Long, private val index: Int, private val text: String, private val builder: SpannableStringBuilder, private val container: ConstraintLayout, private val adapter: StageAdapter, private val position: Int, private val post: Post, private val viewHolder: PostViewHolder) : ClickableSpan() {

        /**
         * Opens by the id parsed from the tag, so the link works even when the profile was missing
         * from referencedProfiles.
         */
        override fun onClick(widget: View) {
            adapter.actions().showProfileById(id)
        }
    }

    internal class HashtagSpan(private val tag: String, private val builder: SpannableStringBuilder, private val container: ConstraintLayout, private val adapter: StageAdapter, private val position: Int, private val post: Post, private val viewHolder: PostViewHolder) : ClickableSpan() {

        override fun onClick(widget: View) {
            // Passes the outer post's position and the raw tag with its '#'.
            adapter.actions().openHashtag(position, tag)
        }
    }

    class ProfileClickListener(private val referencePost: Post, private val container: ConstraintLayout, private val adapter: StageAdapter, private val position: Int, private val post: Post, private val viewHolder: PostViewHolder) : View.OnClickListener {
        /**
         * Falls back to id 0 when the quoted post has no profile.
         */
        override fun onClick(v: View) {
            ViewEffects.animateClick(v, null, null) {
                adapter.actions().showProfileById(referencePost.profile?.id ?: 0L)
            }
        }
    }

    internal class PositionClickListener(private val view: AppCompatImageView, private val referencePost: Post, private val container: ConstraintLayout, private val adapter: StageAdapter, private val position: Int, private val post: Post, private val viewHolder: PostViewHolder) : View.OnClickListener {

        override fun onClick(v: View) {
            // Opens the media viewer for the outer post's position, not for the quoted post.
            adapter.actions().openMediaViewer(position)
        }
    }

    /**
     * Own posts only get an animation on long press
     */
    internal class LongPressListener(private val imageView: AppCompatImageView, private val container: ConstraintLayout, private val adapter: StageAdapter, private val post: Post, private val ownPost: Boolean, private val position: Int) : View.OnLongClickListener {
        /**
         * Returns true on both paths, which consumes the long press so the star's tap listener
         * does not also fire.
         */
        override fun onLongClick(v: View): Boolean {
            val profile = post.profile
            // Checks ownership again at press time instead of using the ownPost flag captured at
            // bind.
            if (profile != null && profile.id == CastlRestClient.getInstance().getOwnProfileId()) {
                ViewEffects.animateDenied(imageView)
                return true
            }
            adapter.actions().setupStars(position)
            return true
        }
    }

    internal class CommentSendClickListener(private val sendButton: AppCompatImageView, private val container: ConstraintLayout, private val keep: Ref.ObjectRef<*>, private val editMask: Ref.ObjectRef<*>, private val mentionQuery: Ref.ObjectRef<*>, private val adapter: StageAdapter, private val viewHolder: PostViewHolder, private val position: Int) : View.OnClickListener {

        /**
         * Sends the typed comment after replacing mentioned display names with id placeholders,
         * then clears the field, the mention lists and focus.
         */
        override fun onClick(v: View) {
            val text = container.findViewById<View>(R.id.comment) as AppCompatEditText
            // Blank or whitespace-only text does nothing: no animation, no sound and no send.
            if (!text.text.isNullOrBlank()) {
                ViewEffects.animateClick(v, 0.85f, null) { }
                val mp = MediaPlayer.create(sendButton.context, R.raw.chat_send)
                if (mp != null) mp.setOnPreparedListener { mediaPlayer -> mediaPlayer.start() }
                if (mp != null) mp.setOnCompletionListener { mediaPlayer -> mediaPlayer.release() }
                var msg = (container.findViewById<View>(R.id.comment) as AppCompatEditText).text.toString()
                // replace mentioned display names with their profile placeholders
                for (profile in viewHolder.getMentionsContacts()) {
                    // Each mentioned display name is swapped for its id tag. For example, "hi @Ann
                    // Lee" with that profile's id 12 becomes "hi @{{12}}". Every occurrence of the
                    // name is replaced.
                    msg = msg.replace("@" + profile.getDisplayName().trim(), "@{{" + profile.getId() + "}}")
                }

                // Sends with the adapter position captured when the row was bound.
                adapter.actions().sendComment(position, msg)

                val textField = container.findViewById<View>(R.id.comment) as AppCompatEditText
                // Clearing the field and both mention lists lets the next comment start without
                // stale mentions.
                textField.setText(null)
                viewHolder.getMentionsContacts().clear()
                viewHolder.getMentionsText().clear()
                container.findViewById<AppCompatEditText>(R.id.comment).clearFocus()
            }
        }
    }

    internal class ItemClickListener(private val referencePost: Post, private val container: ConstraintLayout, private val adapter: StageAdapter, private val position: Int, private val post: Post, private val viewHolder: PostViewHolder) : View.OnClickListener {

        override fun onClick(v: View) {
            // Opens the reference url for the outer post's position.
            adapter.actions().openReferenceUrl(position)
        }

    }

    /**
     * One instance is shared by the title, host and open icon of a quote's link row.
     */
    class PostClickListener(private val container: ConstraintLayout, private val adapter: StageAdapter, private val position: Int, private val post: Post, private val viewHolder: PostViewHolder) : View.OnClickListener {

        override fun onClick(v: View) {
            // Only the open-url button animates before opening; any other view opens the link at
            // once.
            if (v.id == R.id.reference_post_url_open) {
                ViewEffects.animateClick(v, null, null) {
                    adapter.actions().openReferenceUrl(position)
                }
            } else {
                adapter.actions().openReferenceUrl(position)
            }
        }
    }

    /**
     * Handles the updates in the pending queue
     */
    private class PendingUpdatesRunnable internal constructor(private val adapter: StageAdapter) : Runnable {

        override fun run() {

            // Removes any other queued copy of itself, so a run that starts now is not followed by
            // a second drain.
            adapter.handler.removeCallbacks(this)

            // Entries are set to 0 instead of removed; replacing the value of an existing key is
            // not a structural change, so iterating the HashMap does not throw.
            for ((key, value) in adapter.pendingCommentCountUpdates.entries) {

                // For example, {3: 5, 10: 0} calls addStars(3, 5) once and leaves {3: 0, 10: 0}.
                if (value != 0) {
                    adapter.actions().addStars(key, value)

                    adapter.pendingCommentCountUpdates[key] = 0
                }
            }
        }
    }

    /**
     * Holds row state that outlives a single bind: the attached comment watcher, the mention popup
     * and lists, and the targets of profile picture loads still in flight.
     */
    class PostViewHolder(
        val postItemView: ConstraintLayout,
        context: Context
    ) : RecyclerView.ViewHolder(postItemView) {

        var commentWatcher: TextWatcher? = null
        /**
         * 32 dp in pixels; binds apply it as the row's top margin.
         */
        val topMargin: Int
        /**
         * 4 dp in pixels; binds apply it as the row's elevation.
         */
        val elevation: Float
        /**
         * Backs getMentionsText(); emptied on each bindComment and after each send.
         */
        val starDoubleSources = mutableListOf<String>()
        /**
         * Backs getMentionsContacts(); each entry's display name is replaced by its id when a
         * comment is sent.
         */
        val secondaryProfiles = mutableListOf<Profile>()
        val popup = ListPopupWindow(context)
        val mentionCandidates = mutableListOf<UserProfile>()
        /**
         * Holds the profile picture targets for this row's loads; each target removes itself on
         * load or failure.
         */
        val postBreak = mutableListOf<Target>()

        init {
            val resources = context.resources

            topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                32f,
                resources.displayMetrics
            ).toInt()
            elevation = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                4f,
                resources.displayMetrics
            )
            popup.setSelection(0)
            popup.setAnchorView(postItemView.findViewById<EditText>(R.id.comment))
            // Only post rows have the comment field, so only they get the popup sizing and the
            // attach listener.
            if (postItemView.findViewById<EditText>(R.id.comment) != null) {
                postItemView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View?,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // Size the mention popup to the laid-out comment field once
                        v?.also {
                            val comment =
                                it.findViewById<EditText>(R.id.comment)
                            popup.setWidth(comment.width)
                            // The popup matches the field's width and is two thirds as tall: a 600
                            // px wide field gives a 600 by 400 popup.
                            popup.setHeight(
                                ((comment.width / 3f) * 2).toInt()
                            )
                        }
                        postItemView.removeOnLayoutChangeListener(this)
                    }
                })
                // Fades out the gallery player's sound when the row leaves the window.
                postItemView.addOnAttachStateChangeListener(MediaPagerAttachListener())
            }
        }

        /**
         * Returns the list of profiles mentioned in the comment
         * @return the list of [Profile]
         */
        fun getMentionsContacts(): MutableList<Profile> {
            return secondaryProfiles
        }

        /**
         * Returns the list of Strings in the mentions
         * @return the list of mentions as string
         */
        fun getMentionsText(): MutableList<String> {
            return starDoubleSources
        }

        class MediaPagerAttachListener : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View?) {
                AppLogger.debug(TAG, "attached " + v?.tag + ' ' + this)
            }

            override fun onViewDetachedFromWindow(v: View?) {
                AppLogger.debug(TAG, "detachted " + v?.tag + ' ' + this)
                // v is the row itself, so the lookup finds the pager of the post this row shows.
                val mediaPager = v?.findViewById<ViewPager>(R.id.media_pager)

                val adapter = mediaPager?.adapter
                if (adapter is GalleryAdapter) {
                    val oldVideo = adapter.exoPlayer
                    if (oldVideo != null) {
                        AppLogger.debug(TAG, "current volume " + oldVideo.playWhenReady + " " + oldVideo.volume)
                        // Fade out the player's volume
                        val fader = ValueAnimator.ofFloat(1.0f, 0f)
                        // Runs for 500 ms from full volume to silence, whatever the volume was
                        // before; the update listener applies each step and the end listener
                        // pauses the player.
                        fader.duration = 500
                        fader.addListener(VolumeFadeListener(oldVideo))
                        fader.addUpdateListener(VolumeUpdateListener(oldVideo))
                        fader.start()
                    }
                }
            }
        }

        private class VolumeFadeListener constructor(private val videos: SimpleExoPlayer) : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {

            }

            override fun onAnimationEnd(animator: Animator) {
                // setVolume gets 1 back at the end, so the next start does not begin at the faded
                // level. A cancelled fade does neither step.
                videos.setPlayWhenReady(false)
                videos.setVolume(1f)
            }

            override fun onAnimationCancel(animator: Animator) {

            }

            override fun onAnimationRepeat(animator: Animator) {

            }
        }

        private class VolumeUpdateListener constructor(private val friends: SimpleExoPlayer) : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                AppLogger.debug(TAG, "set volume from " + friends.volume + " to " + valueAnimator.animatedValue)
                // ofFloat produces Float values; any other type falls back to 0, which is silence.
                friends.setVolume((valueAnimator.animatedValue as? Float) ?: 0f)
            }
        }
    }

    /**
     * Keeps the text view horizontally centered on the given x position
     */
    internal class CenterOnLayoutListener(private val textView: AppCompatTextView, private val centerX: Int) : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            // x = centerX minus half the width, using integer division: centerX 300 and width 81
            // give 300 - 40 = 260.
            textView.x = centerX.toFloat() - textView.width / 2
        }
    }

    internal class FloatAnimationListener (private val textView: AppCompatTextView, private val startY: Int, private val distance: Int) : ValueAnimator.AnimatorUpdateListener {

        override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
            // The value drives three effects. At v = 0.5 the view is moved up 4 × distance, alpha
            // is 0.875 and scale is 0.9375; at v = 1 it is moved up 8 × distance, fully
            // transparent and at half size.
            val v = valueAnimator.animatedValue as Float

            // vertical movement
            textView.translationY = (startY - distance * 8 * v)

            // fade out including acceleration
            textView.alpha = 1f - 1f * v * v * v

            // scale down
            val s = 1f - 1f * 0.5f * v * v * v
            textView.scaleX = s
            textView.scaleY = s
        }
    }

    /**
     * A single shared callback that does nothing when invoked.
     */
    internal object NoOpAction : Function0<Unit> {
        override fun invoke() {
        }
    }

    companion object {
        private val TAG = StageAdapter::class.java.simpleName

        init {
            // Registers TAG with AppLogger once, when the class is first loaded.
            AppLogger.enableTag(TAG)
        }
    }
}
