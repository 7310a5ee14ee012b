/*
 * Shows a feed of posts in a RecyclerView and serves as the feed adapter's presenter. Each
 * callback takes an adapter position, reads that post from the activity-scoped StageViewModel, and
 * turns it into a config for CastlActivity, an intent or a dialog. Star reactions go through an
 * overlay that setupStars reveals. Taps add to the counts in pendingStars, and the shared handler
 * sends the batch through addStars for the post at postIndex once 500 ms pass with no new tap.
 * onCreateView must run before any other method, because it sets root and both view models and
 * registers the LiveData observers that create and rebind the adapter.
 */
package app.feed.adapter

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.transition.Fade
import android.transition.TransitionManager
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import app.auth.AppLogger
import app.main.MediaPickerFragment
import app.media.ViewEffects
import app.profile.view.ProfileViewModel

import java.util.Random

import rocks.castl.castl.R
import rocks.castl.castl.model.api.CurrenciesStars
import rocks.castl.castl.model.api.UserProfile
import rocks.castl.castl.model.config.DetailsPageConfig
import rocks.castl.castl.model.config.MediaViewerConfigPost
import rocks.castl.castl.model.config.ProfileConfig
import rocks.castl.castl.model.config.ReadyConfig
import rocks.castl.castl.restclient.mobileapi.data.Post
import rocks.castl.castl.restclient.mobileapi.data.ProfileOverview
import rocks.castl.castl.stars.AngryStar
import rocks.castl.castl.stars.BasicStar
import rocks.castl.castl.stars.CryStar
import rocks.castl.castl.stars.DevilStar
import rocks.castl.castl.stars.HappyStar
import rocks.castl.castl.stars.LoveStar
import rocks.castl.castl.stars.OhStar
import rocks.castl.castl.stars.WinkStar
import rocks.castl.castl.stars.AnimatedStar
import app.CastlActivity

/**
 * Extends MediaPickerFragment, whose inherited fragmentView is set to the inflated root.
 * Implements StageAdapter.FeedPresenter so the adapter can call back with a position; most
 * callbacks do nothing when posts[position] is null.
 */
class StageFragment : MediaPickerFragment(), StageAdapter.FeedPresenter {

    /**
     * The inflated fragment_stage layout, through which every view lookup goes. Being lateinit,
     * reading it before onCreateView throws UninitializedPropertyAccessException.
     */
    private lateinit var root: ViewGroup
    /**
     * Taken from the activity's ViewModelProvider, so the same instance is returned to anything
     * else that asks that activity for a StageViewModel.
     */
    lateinit var stageViewModel: StageViewModel
    private lateinit var profileViewModel: ProfileViewModel

    /**
     * Star counts tapped since the last send, or null when nothing is waiting. The first tap
     * creates it, and sendRunnable clears it after sending.
     */
    private var pendingStars: CurrenciesStars? = null
    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so
     * sendRunnable runs on that thread.
     */
    private val handler = Handler()
    /**
     * Stays -1 until setupStars picks a post. sendRunnable reads whatever index was set last, so
     * setupStars sends any pending batch before it picks another post.
     */
    private var postIndex = -1L

    /**
     * Flushes the pending batch. It runs 500 ms after the last tap and is also called directly
     * from setupStars. Example: three love taps, each within 500 ms of the last, lead to one
     * addStars call with love = 3.
     */
    private val sendRunnable: Runnable = object : Runnable {

        override fun run() {
            // A local copy allows the smart cast and fixes the batch that gets sent.
            val stars = pendingStars
            if (stars != null) {
                // When the slot at postIndex is null, pendingStars is left as it is and the batch
                // stays waiting for the next run.
                stageViewModel.posts[postIndex.toInt()]?.also {
                    AppLogger.debug(TAG, "SENDING $postIndex $pendingStars")
                    try {
                        // An IndexOutOfBoundsException thrown here is swallowed, and the batch is
                        // still cleared below, so those counts are dropped.
                        stageViewModel.addStars(it.id, stars)
                    } catch (e: IndexOutOfBoundsException) {
                        // ignored
                    }
                    pendingStars = null
                }
            }
            // Cancels any delayed copy still queued, so a direct call from setupStars does not
            // leave a second send scheduled.
            handler.removeCallbacks(this)
        }
    }

    /**
     * Spawns a temporary copy of the tapped star's icon in the overlay, placed over the tapped
     * button, and animates it for three seconds before removing it. The view must be an
     * AppCompatImageView whose drawable is an AnimatedStar, or the casts below throw
     * ClassCastException.
     */
    private fun animateStarFloat(it: View) {
        // 32 dp converted to pixels, for example 64 px at a density of 2.0.
        val animationSize =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, resources.displayMetrics)
                .toInt()

        val anim = ImageView(context).apply {
            // An elevation of 20 dp draws the copy above overlay siblings that have a lower
            // elevation.
            elevation = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                20f,
                resources.displayMetrics
            )
            // Gives the new ConstraintLayout child its own id.
            id = View.generateViewId()
        }
        val overlay = root.findViewById<ConstraintLayout>(R.id.emoji_stars_overlay)
        val box = overlay.findViewById<ConstraintLayout>(R.id.animated_stars_box)

        // The view must be added first, because addView assigns default layout params. Before
        // that, anim.layoutParams is null and the apply below would fail.
        overlay.addView(anim)
        anim.layoutParams = anim.layoutParams.apply {
            width = animationSize
            height = animationSize
        }
        anim.setImageDrawable((it as AppCompatImageView).drawable.let { a ->
            (a as AnimatedStar).icon
        })
        // Adding the box offset to the star's offset places the copy over the tapped star when the
        // star is a direct child of box and box is a direct child of overlay.
        anim.x = box.x + it.x
        anim.y = box.y + it.y

        // Random ranges: x from -100 to 299, y from 150 to 349, rotation from -360 to 359. They go
        // to StarUpdateListener together with the start position.
        val r = Random()
        val x = r.nextInt(400) - 100
        val y = r.nextInt(200) + 150
        val rotation = r.nextInt(720) - 360
        // The fraction runs from 0 to 1, and DecelerateInterpolator(2f) slows it sharply toward
        // the end.
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 3000L // 3 seconds
            interpolator = DecelerateInterpolator(2f)
            addUpdateListener(
                StarUpdateListener(
                    anim,
                    anim.x,
                    y,
                    anim.y,
                    x,
                    rotation
                )
            )
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                // Removing the copy when the animation ends keeps the overlay from gaining one
                // leftover view per tap.
                override fun onAnimationEnd(animation: Animator?) {
                    root.findViewById<ConstraintLayout>(R.id.emoji_stars_overlay).removeView(anim)
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }

            })
            start()
        }

    }

    /**
     * Clicks the play button inside the view tagged 0 of the given root's media pager. It returns
     * early when the index is past the end of posts or when isLoggedOut is false.
     */
    fun autoPlayAt(it: Int, root: ConstraintLayout) {
        AppLogger.debug(TAG, "onFeedIdleAt $it")
        // This is the same as it >= size. With an empty list, size - 1 is -1, so every index
        // returns here.
        if (it > stageViewModel.posts.size - 1)
            return
        if (!stageViewModel.isLoggedOut)
            return
        root.findViewById<ViewPager>(R.id.media_pager).findViewWithTag<ConstraintLayout>(0)
            .findViewById<AppCompatImageView>(R.id.play).performClick()
    }

    /**
     * Flushes the previous batch first, so taps already counted go to the old post, and only then
     * switches postIndex. It then builds one click listener shared by all eight stars and reveals
     * the overlay with the stars popping in one after another.
     */
    override fun setupStars(it: Int) {
        sendRunnable.run()
        postIndex = it.toLong()
        val starsClick = View.OnClickListener { view ->
            if (pendingStars == null) {
                pendingStars = CurrenciesStars()
            }
            pendingStars?.apply {
                when (view.id) {
                    // Ids map to fields, with cry_star mapped to sad and basic_star to star. An
                    // unknown id changes no count but still schedules a send and runs both
                    // animations.
                    R.id.devil_star -> devil++
                    R.id.love_star -> love++
                    R.id.wink_star -> wink++
                    R.id.happy_star -> happy++
                    R.id.basic_star -> star++
                    R.id.oh_star -> oh++
                    R.id.cry_star -> sad++
                    R.id.angry_star -> angry++
                    else -> {
                    }
                }
            }

            // Removing and then reposting gives a debounce: the send happens only after 500 ms
            // with no new tap. Example: taps at 0, 300 and 700 ms produce one send at 1200 ms
            // carrying 3.
            handler.removeCallbacks(sendRunnable)
            handler.postDelayed(sendRunnable, 500L)

            ViewEffects.animate(view, 0.85f, null, EmptyAction)

            animateStarFloat(view)
        }
            // Each star is shrunk to scale 0 and gets a StarStartRunnable delayed by 100 ms times
            // its order, from devil at 100 ms to angry at 800 ms. Calling setupStars again repeats
            // all of this and replaces the listener on every star.
            root.findViewById<ConstraintLayout>(R.id.emoji_stars_overlay).apply {
                val animDelay =
                    100L
                findViewById<AppCompatImageView>(R.id.devil_star).apply {
                    scaleX = 0f
                    scaleY = 0f
                    // Uses the view's own handler, not the fragment's handler field, so removing
                    // sendRunnable callbacks does not touch these posts. The drawable must be an
                    // AnimationDrawable for the next cast to succeed.
                    this.handler.postDelayed(StarStartRunnable(this), animDelay * 1)
                    (drawable as AnimationDrawable).start()
                    setOnClickListener(starsClick)
                }
                findViewById<AppCompatImageView>(R.id.love_star).apply {
                    scaleX = 0f
                    scaleY = 0f
                    this.handler.postDelayed(StarStartRunnable(this), animDelay * 2)
                    (drawable as AnimationDrawable).start()
                    setOnClickListener(starsClick)
                }
                findViewById<AppCompatImageView>(R.id.wink_star).apply {
                    scaleX = 0f
                    scaleY = 0f
                    this.handler.postDelayed(StarStartRunnable(this), animDelay * 3)
                    (drawable as AnimationDrawable).start()
                    setOnClickListener(starsClick)
                }
                findViewById<AppCompatImageView>(R.id.happy_star).apply {
                    scaleX = 0f
                    scaleY = 0f
                    this.handler.postDelayed(StarStartRunnable(this), animDelay * 4)
                    (drawable as AnimationDrawable).start()
                    setOnClickListener(starsClick)
                }
                findViewById<AppCompatImageView>(R.id.basic_star).apply {
                    scaleX = 0f
                    scaleY = 0f
                    this.handler.postDelayed(StarStartRunnable(this), animDelay * 5)
                    (drawable as AnimationDrawable).start()
                    setOnClickListener(starsClick)
                }
                findViewById<AppCompatImageView>(R.id.oh_star).apply {
                    scaleX = 0f
                    scaleY = 0f
                    this.handler.postDelayed(StarStartRunnable(this), animDelay * 6)
                    (drawable as AnimationDrawable).start()
                    setOnClickListener(starsClick)
                }
                findViewById<AppCompatImageView>(R.id.cry_star).apply {
                    scaleX = 0f
                    scaleY = 0f
                    this.handler.postDelayed(StarStartRunnable(this), animDelay * 7)
                    (drawable as AnimationDrawable).start()
                    setOnClickListener(starsClick)
                }
                findViewById<AppCompatImageView>(R.id.angry_star).apply {
                    scaleX = 0f
                    scaleY = 0f
                    this.handler.postDelayed(StarStartRunnable(this), animDelay * 8)
                    (drawable as AnimationDrawable).start()
                    setOnClickListener(starsClick)
                }
                // The transition is started before visibility changes, so the overlay fades in
                // instead of appearing at once.
                TransitionManager.beginDelayedTransition(root, Fade().addTarget(this))
                visibility = View.VISIBLE
            }

    }


    /**
     * Opens the post's own url in a viewing activity. Nothing happens when the post or its url is
     * null.
     */
    override fun openPostUrl(it: Int) {
        stageViewModel.posts[it]?.also {
            it.url?.url?.let { reference ->
                Intent(Intent.ACTION_VIEW).apply {
                    // Only the scheme of the address is lowercased;
                    // openReferenceUrl passes its address through unchanged.
                    data = Uri.parse(reference).normalizeScheme()

                }.also {
                    startActivity(it)
                }
            }
        }
    }

    /**
     * Opens the viewer paused at the first item. postId and total come from referencePost, while
     * profileId comes from the post itself, and any missing id becomes 0.
     */
    override fun openMediaViewer(it: Int) {
        stageViewModel.posts[it]?.also {
            MediaViewerConfigPost().apply {
                profileId = it.profile?.id ?: 0L
                postId = it.referencePost?.id ?: 0L
                isPlay = false
                seek = 0L
                initialIndex = 0
                total = it.referencePost?.media?.size ?: 0
            }.also {
                (activity as? CastlActivity)?.openMediaViewer(it)
            }
        }
    }

    /**
     * Opens the details page of the referenced post. For example, profile 7 and post 42 give
     * "/profile/7/posts/42".
     */
    override fun openPostDetails(it: Int) {
        stageViewModel.posts[it]?.also {
            DetailsPageConfig().apply {
                url = "/profile/${it.referencePost?.profile?.id}/posts/${it.referencePost?.id}"
                // The title is stage_post_title formatted with the referenced post author's name.
                title = String.format(resources.getString(R.string.stage_post_title), it.referencePost?.profile?.name)
            }.also {
                (activity as? CastlActivity)?.openDetailsPage(it)
            }
        }
    }

    /**
     * Unlike openPostUrl, the referenced post's url is parsed as given, with no scheme
     * normalization.
     */
    override fun openReferenceUrl(it: Int) {
        stageViewModel.posts[it]?.also {
            it.referencePost?.url?.url?.let { reference ->
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(reference)
                startActivity(intent)
            }
        }
    }

    /**
     * Asks for confirmation first. On confirm it calls reportPost with the position and at once
     * shows the reported message, without waiting for any result, then dismisses the first dialog.
     */
    override fun showReportDialog(it: Int) {
        AlertDialog.Builder(requireContext()).apply {
            setTitle(R.string.stage_menu_report)
            setMessage(R.string.stage_menu_report_message)
            setPositiveButton(
                R.string.stage_menu_report,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // Receives the adapter position, not the post id.
                        stageViewModel.reportPost(it)
                        AlertDialog.Builder(requireContext()).apply {
                            setTitle(R.string.stage_menu_report)
                            setMessage(R.string.stage_menu_report_reported)
                            setPositiveButton(
                                R.string.ok,
                                DismissDialogListener
                            )
                            show()
                        }
                        dialog?.dismiss()
                    }

                })
            setNegativeButton(R.string.cancel, DismissDialogListener)
            show()
        }
    }

    /**
     * Unlike openMediaViewer, this uses the post itself plus the caller's start index, seek and
     * play flag, where a null seek becomes 0 and a null play becomes false. Example: initialIndex
     * 2, seek null and play true open item 2 at time 0, playing.
     */
    override fun openMediaViewerAt(
        position: Int,
        initialIndex: Int,
        seek: Long?,
        play: Boolean?
    ) {

        stageViewModel.posts[position]?.also {
            MediaViewerConfigPost().apply {
                profileId = it.profile?.id ?: 0L
                postId = it.id
                this.isPlay = play ?: false
                this.seek = seek ?: 0
                this.initialIndex = initialIndex
                this.total = it.media?.size ?: 0
            }.also {
                (activity as? CastlActivity)?.openMediaViewer(it)
            }
        }
    }

    /**
     * Profile 7 with challenge 5 gives "/profile/7/challenges/5/details". The title is the
     * challenge title and may be null.
     */
    override fun openChallengeDetails(it: Int) {
        stageViewModel.posts[it]?.also {
            DetailsPageConfig().apply {
                url = "/profile/${it.profile?.id}/challenges/${it.challengeBet?.id}/details"
                title = it.challengeBet?.title
            }.also {
                (activity as? CastlActivity)?.openDetailsPage(it)
            }
        }
    }

    /**
     * Routes to the post's edit page, built from the post's own profile id and post id.
     */
    override fun openEditPost(it: Int) {
        stageViewModel.posts[it]?.also {
            DetailsPageConfig().apply {
                url =
                    "/profile/${it.profile?.id}/posts/${it.id}/edit"
                title = getString(R.string.stage_edit_post)
            }.also {
                (activity as? CastlActivity)?.openDetailsPage(it)
            }
        }
    }

    /**
     * Same route as openPostDetails, but built from the post itself rather than from
     * referencePost.
     */
    override fun openPostPage(it: Int) {
        stageViewModel.posts[it]?.also {
            DetailsPageConfig().apply {
                url = "/profile/${it.profile?.id}/posts/${it.id}"
                title = String.format(resources.getString(R.string.stage_post_title), it.profile?.name)
            }.also {
                (activity as? CastlActivity)?.openDetailsPage(it)
            }
        }
    }

    /**
     * Falls back to profile id 0 when the post has no profile.
     */
    override fun showPostAuthorProfile(it: Int) {
        stageViewModel.posts[it]?.also {
            ProfileConfig().apply {
                profileId = it.profile?.id ?: 0
            }.also {
                (activity as? CastlActivity)?.showProfile(it)
            }
        }
    }

    /**
     * Forwards the id directly, with no post lookup.
     */
    override fun showProfileById(profileId: Long) {
        ProfileConfig().apply {
            this.profileId = profileId
        }.also {
            (activity as? CastlActivity)?.showProfile(it)
        }
    }

    /**
     * Adds i plain stars in one call, without the debounce or batching that the overlay taps use.
     */
    override fun addStars(it: Int, i: Int) {
        stageViewModel.posts[it]?.also {
            AppLogger.debug(TAG, "add stars to ${it.text}")
            stageViewModel.addStars(it.id, CurrenciesStars().apply { star = i.toLong() })
        }
    }

    override fun init() {

    }

    override fun ready(config: ReadyConfig) {
    }

    /**
     * Sets up everything else depends on. It does not create the adapter; that happens on the
     * first page emission.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_stage, container, false) as ViewGroup
        fragmentView = root;
        // Both view models are scoped to the activity, and an exception is thrown when the
        // fragment has no activity.
        stageViewModel =
            ViewModelProvider(activity ?: throw Exception("Invalid Activity")).get(
                StageViewModel::class.java
            )
        profileViewModel =
            ViewModelProvider(activity ?: throw Exception("Invalid Activity")).get(
                ProfileViewModel::class.java
            )

        root.findViewById<RecyclerView>(R.id.posts).apply {
            layoutManager = LinearLayoutManager(context)
            addOnScrollListener(PostScrollListener(this,this@StageFragment))
        }
        val swipe: SwipeRefreshLayout? = root.findViewById(R.id.refresh)
        swipe?.apply {
            // Shows the refresh spinner between -12 dp and 48 dp.
            this.setProgressViewOffset(
                false,
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    -12f,
                    resources.displayMetrics
                ).toInt(),
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    48f,
                    resources.displayMetrics
                ).toInt()
            )
            this.setColorSchemeResources(R.color.colorPrimary, R.color.colorSecondary)
            setOnRefreshListener(RefreshListener(this, this@StageFragment))
        }
        // The observer is tied to viewLifecycleOwner, so it stops when the view is destroyed. Null
        // updates are ignored.
        stageViewModel.updates.observe(viewLifecycleOwner, Observer<StageViewModel.PostUpdate?> { update ->
            if(update == null)
                return@Observer
            // A known post is rebound at its index with the update's payload. If no post matches
            // update.id, the whole list is refreshed instead.
            stageViewModel.posts.find { post: Post? -> post != null && post.id == update.id }?.also {
                AppLogger.debug(TAG, "notify post changed ${it.id} at index ${stageViewModel.posts.indexOf(it)}")
                // The payload is passed on, letting the adapter rebind only part of the item.
                root.findViewById<RecyclerView>(R.id.posts).adapter?.notifyItemChanged(
                    stageViewModel.posts.indexOf(it),update.payload
                )
            } ?: run {
                root.findViewById<RecyclerView>(R.id.posts).adapter?.notifyDataSetChanged()
            }
        })
        // The emitted value is a page number, and each page is taken to hold 10 posts.
        stageViewModel.page.observe(viewLifecycleOwner, Observer<Long?> { posts ->
            AppLogger.debug(TAG, "timelineall $posts")
            with(root.findViewById<RecyclerView>(R.id.posts)) {
                // Page 1 means a fresh list, and so does a page that came in before this view had
                // an adapter: the keyboard is hidden, the adapter is created once and reused after
                // that, and the whole list is rebound.
                if (posts == 1L || adapter == null) {
                    activity?.let { activity ->
                        activity.currentFocus?.also { current ->
                            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).apply {
                                hideSoftInputFromWindow(
                                    current.windowToken,
                                    0
                                )
                            }
                        }
                    }
                    // The adapter receives the profileOverview value available at this moment, and
                    // later values are pushed by the profileOverview observer.
                    if (adapter == null) {
                        adapter =
                            StageAdapter(
                                context,
                                stageViewModel,
                                profileViewModel.profileOverview.value,
                                this@StageFragment,
                                stageViewModel.isLoggedOut
                            )
                    }
                    scrollToPosition(0)
                    adapter?.notifyDataSetChanged()
                    swipe?.requestFocus()
                } else {
                    // Example: page 3 inserts positions 20 to 29.
                    AppLogger.debug(TAG, "inserted 10 at ${(posts!!.toInt() - 1) * 10}")
                    adapter?.notifyItemRangeInserted((posts.toInt() - 1) * 10, 10)
                }
            }
        })
        // Keeps the adapter's profileOverview current, and does nothing before the adapter exists
        // because the safe cast yields null.
        profileViewModel.profileOverview.observe(viewLifecycleOwner, Observer<ProfileOverview?> {
            with(root.findViewById<RecyclerView>(R.id.posts)) {
                (adapter as? StageAdapter)?.profileOverview = it
            }
        })

        // These drawables are cast to AnimatedStar in animateStarFloat and to AnimationDrawable in
        // setupStars, so each star class must satisfy both casts.
        root.findViewById<AppCompatImageView>(R.id.devil_star).apply {
            setImageDrawable(DevilStar(context))
        }
        root.findViewById<AppCompatImageView>(R.id.love_star).apply {
            setImageDrawable(LoveStar(context))
        }
        root.findViewById<AppCompatImageView>(R.id.wink_star).apply {
            setImageDrawable(WinkStar(context))
        }
        root.findViewById<AppCompatImageView>(R.id.happy_star).apply {
            setImageDrawable(HappyStar(context))
        }
        root.findViewById<AppCompatImageView>(R.id.basic_star).apply {
            setImageDrawable(BasicStar(context))
        }
        root.findViewById<AppCompatImageView>(R.id.oh_star).apply {
            setImageDrawable(OhStar(context))
        }
        root.findViewById<AppCompatImageView>(R.id.cry_star).apply {
            setImageDrawable(CryStar(context))
        }
        root.findViewById<AppCompatImageView>(R.id.angry_star).apply {
            setImageDrawable(AngryStar(context))
        }
        // The overlay stays hidden until setupStars runs, and taps on the overlay itself go to
        // EmojiOverlayClickListener.
        root.findViewById<ConstraintLayout>(R.id.emoji_stars_overlay).apply {
            visibility = View.INVISIBLE
            setOnClickListener(EmojiOverlayClickListener(this,this@StageFragment))
        }

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Hiding the fragment pauses every player the adapter holds. Showing it again does not resume
     * them.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            with(root.findViewById<RecyclerView>(R.id.posts)) {
                (adapter as? StageAdapter)?.players?.forEach { it.also { player -> player.setPlayWhenReady(false) } }
            }
        }
    }

    /**
     * A null comment or a blank one such as "   " is dropped, and media is the adapter position.
     */
    override fun sendComment(media: Int, comment: String?) {
        if (comment == null) {
            return
        }
        if (comment.isBlank())
            return
        stageViewModel.posts[media]?.also {
            // Comments open through the callback, only when addComment invokes it. The keyboard
            // is hidden and the toast is shown at once, before any result.
            stageViewModel.addComment(it.id, comment) {
                openPostComments(media)
            }
            activity?.let { activity ->
                activity.currentFocus?.also { current ->
                    (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).apply {
                        hideSoftInputFromWindow(current.windowToken, 0)
                    }
                }
            }
            Toast.makeText(context, R.string.stage_comment_sent, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A dialog appears only when both the post and its bestDonor exist, and a null bestDonation is
     * shown as 0.
     */
    override fun showBestDonor(it: Int) {
        stageViewModel.posts[it]?.also { post ->
            post.bestDonor?.also { donor ->
                AlertDialog.Builder(requireContext()).apply {
                    setTitle(R.string.stage_best_donor_title)
                    setMessage(
                        String.format(getString(R.string.stage_best_donor_message),
                            donor.name, stageViewModel.posts[it]?.bestDonation ?: 0L)
                    )
                    setPositiveButton(
                        R.string.ok,
                        DismissDialogListener
                    )
                    show()
                }
            }
        }
    }

    /**
     * Opens a fixed route with no post lookup.
     */
    override fun openCastlChief() {
        DetailsPageConfig().apply {
            url = "/stars/castlchief"
            title = resources.getString(R.string.castl_chief)
        }.also {
            (activity as? CastlActivity)?.openDetailsPage(it)
        }
    }

    /**
     * deletePost receives the position, and only after the user confirms.
     */
    override fun confirmDeletePost(it: Int) {
        AlertDialog.Builder(requireContext()).apply {
            setTitle(R.string.stage_delete_post_title)
            setMessage(R.string.stage_delete_post_text)
            setPositiveButton(
                R.string.stage_delete_post_yes,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        stageViewModel.deletePost(it)
                        dialog?.dismiss()
                    }

                })
            setNegativeButton(R.string.cancel, DismissDialogListener)
            show()
        }
    }

    /**
     * Does nothing unless userProfile holds a UserProfile. Crew members, or users with a positive
     * starDouble limit, get the confirmation dialog. Example: isCrew false with limit 0 gets the
     * error dialog, while isCrew true with limit 0 still gets the confirmation showing 0.
     */
    override fun showRecommendDialog(it: Int) {
        (profileViewModel.userProfile.value as? UserProfile)?.also { userProfile ->
            if (userProfile.isCrew == true || userProfile.starDouble.limit > 0) {
                AlertDialog.Builder(requireContext()).apply {
                    setTitle(R.string.stage_menu_recommend)
                    setMessage(
                        context.getString(
                            R.string.stage_menu_recommend_text,
                            userProfile.starDouble.limit
                        )
                    )
                    setPositiveButton(
                        R.string.stage_menu_recommend,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                stageViewModel.recommendPost(it)
                                dialog?.dismiss()
                            }

                        })
                    setNegativeButton(R.string.cancel, DismissDialogListener)
                    show()
                }
            } else {
                AlertDialog.Builder(requireContext()).apply {
                    setTitle(R.string.stage_menu_recommend)
                    setMessage(
                        context.getString(
                            R.string.stage_menu_recommend_error
                        )
                    )
                    setPositiveButton(
                        R.string.ok,
                        DismissDialogListener
                    )
                    show()
                }
            }
        }
    }

    override fun openHashtag(it: Int, hashtag: String) {
        stageViewModel.posts[it]?.also {
            DetailsPageConfig().apply {
                // "#sunset" on profile 7 gives "/profile/7/posts/hashtag;tag=sunset", while the
                // title keeps "#sunset".
                url = "/profile/${it.profile?.id}/posts/hashtag;tag=${hashtag.removePrefix("#")}"
                title = hashtag
            }.also {
                (activity as? CastlActivity)?.openDetailsPage(it)
            }
        }
    }

    override fun openPostComments(it: Int) {
        stageViewModel.posts[it]?.also {
            DetailsPageConfig().apply {
                // The ;scrollToComments=true suffix differs from openPostPage's route.
                // sendComment's callback ends up here.
                url = "/profile/${it.profile?.id}/posts/${it.id};scrollToComments=true"
                title = String.format(resources.getString(R.string.stage_post_title), it.profile?.name)
            }.also {
                (activity as? CastlActivity)?.openDetailsPage(it)
            }
        }
    }

    /**
     * TAG is the simple class name, and AppLogger.enableTag is called with it once, when the
     * companion is first initialized.
     */
    companion object {
        private val TAG = StageFragment::class.java.simpleName

        init {
            AppLogger.enableTag(TAG)
        }
    }
}
