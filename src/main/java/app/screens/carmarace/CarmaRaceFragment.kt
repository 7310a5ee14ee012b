/*
 * Runs a one-shot daily reward screen where a gift slides in, can be shaken by taps, then shrinks
 * while the server is asked to redeem the day's points, and finally bursts to reveal the result
 * with sound and confetti. Control passes through animator and transition end listeners: entrance,
 * then hint and button fade-in, then shake or cash-out, then shrink, an optional wobble-and-retry
 * loop, and the result. The nullable dailyWin field is the shared signal: the shrink and wobble
 * steps move to showResult only once the server callback has filled it. Clickability flags gate
 * each stage, so buttons only respond once the animation that reveals them has finished.
 */
package app.screens.carmarace

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.ViewModelProviders
import androidx.transition.ChangeBounds
import androidx.transition.Transition
import androidx.transition.TransitionManager

import app.analytics.AnalyticsLogger
import app.auth.VoidCallback
import app.main.MediaPickerFragment
import app.media.ViewEffects
import app.profile.view.ProfileViewModel

import java.util.Locale

import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size

import rocks.castl.castl.CastlApp
import rocks.castl.castl.R
import rocks.castl.castl.model.config.ReadyConfig
import rocks.castl.castl.restclient.CastlRestClient
import rocks.castl.castl.restclient.mobileapi.MobileCallback
import rocks.castl.castl.restclient.mobileapi.data.DailyWinCp
import rocks.castl.castl.restclient.mobileapi.data.ProfileOverview
import rocks.castl.castl.restclient.mobileapi.response.SingleResponse

class CarmaRaceFragment : MediaPickerFragment() {
    private lateinit var gift: ImageView
    private lateinit var cashOutButton: AppCompatTextView
    private lateinit var confirmButton: AppCompatTextView
    private lateinit var konfettiView: KonfettiView
    private lateinit var hint: ImageView
    private lateinit var cpText: TextView
    private lateinit var cpCircle: ConstraintLayout
    private lateinit var starsText: TextView
    private lateinit var starsCircle: ConstraintLayout
    private lateinit var winText: TextView
    /**
     * Holds only the most recently created player; each new sound replaces the reference, and
     * onDestroyView releases whichever player is current at that point.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Stays null until redeemDailyCp gets an answer or a 409 conflict; playShrinkAnimation and
     * wobbleGift poll this value to decide whether to keep waiting or show the result.
     */
    private var dailyWin: DailyWinCp? = null
    /**
     * Snapshot of the profile taken in onCreate, used only to pick the result sound; if it or its
     * level is null, no result sound plays.
     */
    private var profile: ProfileOverview? = null
    /**
     * Counts gift taps, capped at 3 by the click listener; the shake that is running when the
     * count passes 2 starts the cash-out sequence.
     */
    private var tapCount: Int = 0
    /**
     * True while a shake animation runs, so taps in that window raise tapCount without starting an
     * overlapping shake.
     */
    private var rustling = false

    companion object{
        val TAG = CarmaRaceFragment::class.java.simpleName
    }

    /**
     * Plays the slide sound and moves the gift to the horizontal center with an overshooting 300
     * ms bounds change, then starts the hint loop and fades in the cash-out button.
     */
    private fun playGiftEntrance() {
        activity?.let {
            mediaPlayer = MediaPlayer.create(it, R.raw.carma_race_slider)
            mediaPlayer?.setOnPreparedListener { player -> player.start() }
            mediaPlayer?.setOnCompletionListener { player -> player.release() }
        }
        // center the gift horizontally in the parent
        val constraintSet = ConstraintSet()
        constraintSet.clone(fragmentView as ConstraintLayout)
        constraintSet.clear(R.id.gift, ConstraintSet.RIGHT)
        constraintSet.clear(R.id.gift, ConstraintSet.LEFT)
        constraintSet.connect(R.id.gift, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
        constraintSet.connect(R.id.gift, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
        // The transition targets only the gift, so only the gift's move is animated; the overshoot
        // tension of 2.5 makes it pass the center and settle back.
        val giftTransition: Transition = ChangeBounds()
        giftTransition.setDuration(300)
        giftTransition.setInterpolator(OvershootInterpolator(2.5f))
        giftTransition.addTarget(R.id.gift)
        giftTransition.addListener(object : Transition.TransitionListener {
            override fun onTransitionEnd(transition: Transition) {
                animateHint()
                // Taps on the gift and the cash-out button are enabled only after the button has
                // fully faded in, so nothing can be started mid-entrance.
                fadeIn(cashOutButton, 0, VoidCallback {
                    gift.isClickable = true
                    cashOutButton.isClickable = true
                })
            }

            override fun onTransitionStart(transition: Transition) {}

            override fun onTransitionCancel(transition: Transition) {}

            override fun onTransitionPause(transition: Transition) {}

            override fun onTransitionResume(transition: Transition) {}
        })
        // This must run before applyTo so ChangeBounds records the gift's current bounds and
        // animates toward the new constraints instead of jumping.
        TransitionManager.beginDelayedTransition(fragmentView as ConstraintLayout, giftTransition)
        constraintSet.applyTo(fragmentView as ConstraintLayout)
    }

    /**
     * Reveals the reward: picks a sound, fills the points, stars and message texts, enlarges and
     * fades the gift, and fires three layered confetti bursts from the gift's area. It returns
     * early if the fragment is detached, because a wobble repeat or a shrink end can still call it
     * after the screen is gone.
     */
    private fun showResult() {
        if (!isAdded) return
        if (dailyWin != null && dailyWin!!.points != null) {
            val points = dailyWin!!.points ?: 0L
            // Level 5 and below needs 400 points for the big-win sound, higher levels need only
            // 40; for example, level 3 with 250 points gets the small-win sound and level 7 with
            // 60 gets the big one.
            val soundId = profile?.level?.let {
                when {
                    it.level > 5 && points >= 40 -> R.raw.carma_race_big_win
                    it.level <= 5 && points >= 400 -> R.raw.carma_race_big_win
                    else -> R.raw.carma_race_small_win
                }
            }
            soundId?.let { sound ->
                activity?.let {
                    mediaPlayer = MediaPlayer.create(it, sound)
                    mediaPlayer?.setOnPreparedListener { player -> player.start() }
                    mediaPlayer?.setOnCompletionListener { player -> player.release() }
                }
            }
        }
        fadeIn(confirmButton, 500, VoidCallback {
            confirmButton.isClickable = true
        })
        // Falls back to an empty string when the fragment has no activity; a missing points value
        // formats as 0.
        val cpsText = activity?.let { String.format(it.getString(R.string.carma_race_cps), dailyWin?.points ?: 0) }
                ?: ""
        val starsText = activity?.let {
            String.format(
                it.getString(R.string.carma_race_stars),
                dailyWin?.starsWon ?: 0
            )
        } ?: ""
        // The listed point values get a two-part message with a blank line between the parts; any
        // other value, such as 0, shows the win's own text instead.
        val winText = when (dailyWin?.points ?: 0L) {
            10L -> getString(R.string.dailycp_10_label_top) + "\n\n" + getString(R.string.dailycp_10_label_bottom)
            20L -> getString(R.string.dailycp_20_label_top) + "\n\n" + getString(R.string.dailycp_20_label_bottom)
            30L -> getString(R.string.dailycp_30_label_top) + "\n\n" + getString(R.string.dailycp_30_label_bottom)
            40L -> getString(R.string.dailycp_40_label_top) + "\n\n" + getString(R.string.dailycp_40_label_bottom)
            60L -> getString(R.string.dailycp_60_label_top) + "\n\n" + getString(R.string.dailycp_60_label_bottom)
            250L -> getString(R.string.dailycp_250_label_top) + "\n\n" + getString(R.string.dailycp_250_label_bottom)
            300L -> getString(R.string.dailycp_300_label_top) + "\n\n" + getString(R.string.dailycp_300_label_bottom)
            400L -> getString(R.string.dailycp_400_label_top) + "\n\n" + getString(R.string.dailycp_400_label_bottom)
            500L -> getString(R.string.dailycp_500_label_top) + "\n\n" + getString(R.string.dailycp_500_label_bottom)
            else -> dailyWin?.text
        }

        ViewEffects.twinkle(cpCircle) {}
        ViewEffects.twinkle(starsCircle) {}
        this.cpText.text = cpsText
        this.starsText.text = starsText
        this.winText.text = winText
        confirmButton.alpha = 0f
        // Captured before the animator starts, so every frame scales from the offset left by the
        // shrink or wobble step rather than from a value it has already changed.
        val translationY = gift.translationY
        val giftAnimation = ValueAnimator.ofFloat(0f, 1f).apply {
            interpolator = LinearInterpolator()
            addUpdateListener {
                val animationValue = (it.animatedValue as Float)
                // Grows linearly from 0.33, matching the shrunken size left by the earlier step,
                // to 9.33 over 500 ms.
                val scale = 9 * animationValue + 0.33f
                gift.scaleX = scale
                gift.scaleY = scale
                // At 0 the offset is unchanged; at 1 it is the original times minus 2.5, so a gift
                // sitting 100 px low ends up 250 px above its layout position.
                gift.translationY = translationY * (1 - animationValue.pow(2f / 3f) * 3.5f)
                // The 0.2 exponent fades the gift quickly: halfway through, alpha is already about
                // 0.13.
                gift.alpha = 1 - animationValue.pow(0.2f)
                this@CarmaRaceFragment.winText.scaleX = animationValue
                this@CarmaRaceFragment.winText.scaleY = animationValue
                this@CarmaRaceFragment.winText.alpha = animationValue
            }
            duration = 500
        }
        giftAnimation.start()
        // Radius of the shrunken gift, taken as 0.33 of half its height; half the height is
        // computed first in integer math, so a 300 px gift gives 49.5 px.
        val giftRadiusInPixels = 0.33f * (gift.height / 2)
        // Integer division gives 37 on low-spec devices, so the bursts below stream at 111, 148
        // and 185 instead of 225, 300 and 375.
        val particleFactor = if (CastlApp.isLowSpec()) 75 / 2 else 75
        // First and fastest layer: largest particles, shortest life; all three layers share the
        // same emission box, centered horizontally and spanning the gift's diameter from its
        // current top.
        konfettiView.build().apply {
            addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.BLUE, Color.RED, Color.CYAN)
            setDirection(0.0, 359.9)
            setSpeed(10f, 20f)
            setFadeOutEnabled(true)
            setTimeToLive(333)
            addShapes(Shape.CIRCLE)
            addSizes(Size(14), Size(12), Size(10))
            setPosition(
                fragmentView.width / 2f - giftRadiusInPixels,
                fragmentView.width / 2f + 10F + giftRadiusInPixels,
                gift.y,
                gift.y + 2 * giftRadiusInPixels
            )
            streamFor(particleFactor * 3, 200)
        }
        // Middle layer: slower and smaller particles that live longer, so the burst spreads
        // outward in visible rings.
        konfettiView.build().apply {
            addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.BLUE, Color.RED, Color.CYAN)
            setDirection(0.0, 359.9)
            setSpeed(5f, 15f)
            setFadeOutEnabled(true)
            setTimeToLive(500)
            addShapes(Shape.CIRCLE)
            addSizes(Size(12), Size(10), Size(8))
            setPosition(
                fragmentView.width / 2f - giftRadiusInPixels,
                fragmentView.width / 2f + 10F + giftRadiusInPixels,
                gift.y,
                gift.y + 2 * giftRadiusInPixels
            )
            streamFor(particleFactor * 4, 200)
        }
        // Last layer: slowest, smallest and longest-lived particles, filling the center after the
        // faster ones have faded.
        konfettiView.build().apply {
            addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.BLUE, Color.RED, Color.CYAN)
            setDirection(0.0, 359.9)
            setSpeed(1f, 10F)
            setFadeOutEnabled(true)
            setTimeToLive(666)
            addShapes(Shape.CIRCLE)
            addSizes(Size(10), Size(8), Size(6))
            setPosition(
                fragmentView.width / 2f - giftRadiusInPixels,
                fragmentView.width / 2f + 10F + giftRadiusInPixels,
                gift.y,
                gift.y + 2 * giftRadiusInPixels
            )
            streamFor(particleFactor * 5, 200)
        }
    }

    /**
     * Makes the view visible at zero alpha and fades it in over 200 ms after the given delay,
     * calling the callback only when the fade ends.
     */
    private fun fadeIn(view: View, delay: Long, callback: VoidCallback?) {
        // Only a legacy view animation attached to the view is cancelled here; a ValueAnimator
        // started earlier by this class on the same view keeps running.
        view.animation?.cancel()
        view.visibility = View.VISIBLE
        view.alpha = 0f
        val animationScaleAllUpdateListener = ValueAnimator.ofFloat(0f, 1f).apply {
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { animation ->
                val value = animation.animatedValue as Float
                view.alpha = value
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(p0: Animator?) {
                    callback?.callback()
                }

                override fun onAnimationRepeat(p0: Animator?) {
                }

                override fun onAnimationCancel(p0: Animator?) {
                }

                override fun onAnimationStart(p0: Animator?) {
                }

            })
            duration = 200
            startDelay = delay
        }
        animationScaleAllUpdateListener.start()
    }

    /**
     * Animates the view's scale over 200 ms after the delay, then forces the scale back to 1.
     */
    private fun pulseView(view: View, delay: Long) {
        view.animation?.cancel()
        view.alpha = 1f
        val animationScaleAllUpdateListener = ValueAnimator.ofFloat(0f, 1f).apply {
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { animation ->
                val value = animation.animatedValue as Float
                // Both branches reduce to a V shape: the first half goes from 2 down to 1 (value
                // 0.25 gives 1.5) and the second half climbs back to 2 (value 0.75 gives 1.5).
                val scale = if (value > 0.5f) {
                    2 - (1 + 1 - value / 0.5f)
                } else {
                    1 + (1 - value / 0.5f)
                }
                view.scaleX = scale
                view.scaleY = scale
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(p0: Animator?) {
                    view.scaleX = 1f
                    view.scaleY = 1f
                }

                override fun onAnimationRepeat(p0: Animator?) {
                }

                override fun onAnimationCancel(p0: Animator?) {
                }

                override fun onAnimationStart(p0: Animator?) {
                }

            })
            duration = 200
            startDelay = delay
        }
        animationScaleAllUpdateListener.start()
    }

    /**
     * Plays the shrink sound and squashes, jitters and lowers the gift for 2 s while the
     * redemption request is in flight, then either shows the result or starts waiting.
     */
    private fun playShrinkAnimation() {
        activity?.let {
            mediaPlayer = MediaPlayer.create(it, R.raw.carma_race_shrink)
            mediaPlayer?.setOnPreparedListener { player -> player.start() }
            mediaPlayer?.setOnCompletionListener { player -> player.release() }
        }
        val giftShrinkAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            interpolator = AccelerateInterpolator(0.75f)
            // Seeded from the clock so the jitter differs on each run.
            val random = Random(System.currentTimeMillis())
            addUpdateListener {
                val animationValue = (it.animatedValue as Float)
                // Squaring the progress makes the squash oscillation speed up toward the end;
                // scaleX and scaleY use opposite signs, so one axis stretches while the other
                // compresses.
                val angle = animationValue * animationValue * Math.PI.toFloat() * 10f
                val shrink = 1 - 0.67f * animationValue
                val scaleX = (sin(angle) * 0.2f * animationValue + 1) * shrink
                val scaleY = (-sin(angle) * 0.2f * animationValue + 1) * shrink
                // The jitter box grows with the square of the progress, to 30 px wide at the end,
                // centered on zero.
                val range = 30 * animationValue * animationValue
                gift.scaleX = scaleX
                gift.scaleY = scaleY
                gift.translationX = random.nextFloat() * range - range / 2
                // The downward drift reaches 0.33 of the gift height at the end, the same offset
                // wobbleGift uses, so the change between them has no jump.
                gift.translationY = random.nextFloat() * range - range / 2 + animationValue.pow(0.4f) * gift.height * 0.33f
            }
            duration = 2000
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator?) {
                    // If the server has not answered within these 2 s, wobbling takes over and
                    // keeps polling.
                    if (null == dailyWin) wobbleGift()
                    else showResult()
                }

                override fun onAnimationRepeat(animation: Animator?) {}

                override fun onAnimationCancel(animation: Animator?) {}

                override fun onAnimationStart(animation: Animator?) {}

            })
            startDelay = 50
        }
        giftShrinkAnimator.start()
    }

    /**
     * Fades the hint in and sweeps it diagonally and back, repeating every 5 s for as long as the
     * fragment is added.
     */
    private fun animateHint() {
        fadeIn(hint, 0, null)
        val handMovement = ValueAnimator.ofFloat(0f, 1f).apply {
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                val animationValue = (it.animatedValue as Float)
                val maxHandFactor = 20f
                hint.translationX = -animationValue * maxHandFactor
                // The y step is 16/9 of the x step, so at full progress the hint is 20 px left and
                // about 35.6 px down.
                hint.translationY = animationValue * maxHandFactor * 16 / 9
            }
            duration = 500
            // One reversed repeat makes each cycle go out and back, 1 s in total.
            repeatMode = ValueAnimator.REVERSE
            repeatCount = 1
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator?) {
                    // stop looping once the fragment is gone
                    if (!isAdded) return
                    // Restarting from the end listener with a new delay produces the pause between
                    // sweeps; the added check ends the loop.
                    startDelay = 5000
                    start()
                }

                override fun onAnimationRepeat(animation: Animator?) {
                    if (!isAdded) {
                        cancel()
                    }
                }

                override fun onAnimationCancel(animation: Animator?) {}

                override fun onAnimationStart(animation: Animator?) {}

            })
            startDelay = 500
        }
        handMovement.start()
    }

    /**
     * Shakes the shrunken gift forever in 1 s cycles and uses each cycle boundary to retry the
     * redemption until dailyWin is set, then cancels itself and shows the result.
     */
    private fun wobbleGift() {
        val wobbleAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            interpolator = LinearInterpolator()
            val wobbleFrequency = 5f
            val wobbleAmplitude = 0.2f
            // Fixed at 0.33, the size left at the end of the shrink step.
            val giftScale = 1 - 0.67f
            val random = Random(System.currentTimeMillis())
            val translationFactor = 30f
            addUpdateListener {
                val animationValue = (it.animatedValue as Float)
                val angle = animationValue * animationValue * Math.PI.toFloat() * wobbleFrequency
                val scaleX = (sin(angle) * wobbleAmplitude + 1) * giftScale
                val scaleY = (-sin(angle) * wobbleAmplitude + 1) * giftScale
                gift.scaleX = scaleX
                gift.scaleY = scaleY
                gift.translationX = random.nextFloat() * translationFactor - translationFactor / 2
                // Adds the same downward offset the shrink step ends with, plus up to 15 px of
                // jitter in each direction.
                gift.translationY = random.nextFloat() * translationFactor - translationFactor / 2 + gift.height * 0.33f
            }
            duration = 1000
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            addListener(object : Animator.AnimatorListener {
                // A new request is sent every second while no result has arrived; once one has,
                // the loop stops before showResult runs.
                override fun onAnimationRepeat(animation: Animator?) {
                    if (!isAdded) this@apply.cancel()
                    if (null == dailyWin) redeemDailyCp()
                    else {
                        this@apply.cancel()
                        showResult()
                    }
                }

                // The first request of the wobble phase is sent as soon as it starts, not after a
                // full cycle.
                override fun onAnimationStart(animation: Animator?) {
                    if (!isAdded) this@apply.cancel()
                    else redeemDailyCp()
                }

                override fun onAnimationEnd(animation: Animator?) {
                }

                override fun onAnimationCancel(animation: Animator?) {

                }

            })
        }
        wobbleAnimator.start()
    }

    /**
     * Asks the server to redeem today's points and stores the answer in dailyWin; it can be called
     * several times, by the cash-out step and by each wobble cycle.
     */
    private fun redeemDailyCp() {
        if (!isAdded) return
        CastlRestClient.getInstance()
            .redeemDailyWinCp(object : MobileCallback<SingleResponse<DailyWinCp>, DailyWinCp>() {
                override fun onSingleResponse(winningDailyCp: DailyWinCp?, status: Long) {
                    // A null answer leaves dailyWin null, so the wobble loop keeps retrying.
                    dailyWin = winningDailyCp
                    AnalyticsLogger.logEvent(context, "CARMA_RACE_CLAIM_CP")
                }

                override fun onError(status: Long, call: String) {
                    super.onError(status, call)
                    // conflict: the daily win was already redeemed
                    if (status == 409L && dailyWin == null) {
                        dailyWin = DailyWinCp(0L, activity?.getString(R.string.carma_race_already_redeemed) ?: "", 0L)
                    }
                }
            })
    }

    /**
     * Rotates and pulses the gift once with a rustle sound, using random direction, angle and
     * length; the shake that ends after the third tap starts the cash-out sequence.
     */
    private fun shakeGift() {
        if (rustling) return
        rustling = true
        activity?.let {
            mediaPlayer = MediaPlayer.create(it, R.raw.rustle)
            mediaPlayer?.setOnPreparedListener { player -> player.start() }
            mediaPlayer?.setOnCompletionListener { player -> player.release() }
        }
        val random = Random(System.currentTimeMillis())
        // Bias 2 doubles both the number of rotation cycles and the length of the scale wave
        // within one shake.
        val bias = if (random.nextBoolean()) 2f else 1f
        val baseAngle = random.nextInt(3, 7)
        val clockwise = if (random.nextBoolean()) 1 else -1
        val maxDuration = 200
        val minDuration = 150
        // The base length is 150 to 200 ms; bias 2 multiplies it by its square root, giving about
        // 212 to 282 ms.
        val duration: Long = (random.nextLong(minDuration.toLong(), maxDuration + 1L).toFloat() * bias.pow(0.5f)).toLong()
        val shakeAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            interpolator = AccelerateDecelerateInterpolator()
            val shakeDegree = baseAngle
            addUpdateListener {
                val animationValue = (it.animatedValue as Float)
                // Rotation follows sin of twice the angle, so it starts and ends at 0 degrees; the
                // peak tilt is 3 to 6 degrees, and the scale swells to 1.05, or with bias 2 also
                // dips to 0.95.
                val angle = animationValue * bias * Math.PI.toFloat()
                val xRotation = sin(2 * angle) * shakeDegree * clockwise
                val scale = sin(angle) * 0.05f + 1
                gift.rotation = xRotation
                gift.scaleX = scale
                gift.scaleY = scale
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator?) {
                    rustling = false
                    // Same sequence as the cash-out button: lock input, shrink, redeem, pulse the
                    // button and hint.
                    if (tapCount > 2) {
                        cashOutButton.isClickable = false
                        gift.isClickable = false
                        playShrinkAnimation()
                        redeemDailyCp()
                        pulseView(cashOutButton,333)
                        pulseView(hint,333)
                    }
                }

                override fun onAnimationCancel(animation: Animator?) {}

                override fun onAnimationRepeat(animation: Animator?) {}

                override fun onAnimationStart(animation: Animator?) {}

            })
            this.duration = duration
            startDelay = 100
        }
        shakeAnimator.start()
    }

    /**
     * Inflates the layout, binds the views, wires the taps and disables all inputs until the
     * entrance and result animations unlock them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        fragmentView = inflater.inflate(R.layout.fragment_carma_race, container, false) as ConstraintLayout

        gift = fragmentView.findViewById(R.id.gift)
        hint = fragmentView.findViewById(R.id.hint)
        val languageCode = Locale.getDefault().language
        // German locales get a localized hint image; every other language keeps the one set in the
        // layout.
        if ("de" == languageCode) hint.setImageDrawable(resources.getDrawable(R.drawable.winhint_de, null))
        cpText = fragmentView.findViewById(R.id.cp_text)
        starsText = fragmentView.findViewById(R.id.stars_text)
        winText = fragmentView.findViewById(R.id.win_text)
        cashOutButton = fragmentView.findViewById(R.id.button_cash_out)
        confirmButton = fragmentView.findViewById(R.id.button_confirm)
        konfettiView = fragmentView.findViewById(R.id.konfetti)
        starsCircle = fragmentView.findViewById(R.id.stars_circle)
        cpCircle = fragmentView.findViewById(R.id.cp_circle)
        // Taps past the third do nothing, so the cash-out sequence can start only once through the
        // gift.
        gift.setOnClickListener {
            if (tapCount < 3) {
                tapCount++
                shakeGift()
            }
        }
        // Disabling both inputs first keeps a second tap from starting another shrink and request.
        cashOutButton.setOnClickListener {
            ViewEffects.reduceOnTouch(it, 0.85f)
            cashOutButton.isClickable = false
            gift.isClickable = false
            playShrinkAnimation()
            redeemDailyCp()
            pulseView(cashOutButton,333)
            pulseView(hint,333)
        }
        confirmButton.setOnClickListener { view ->
            ViewEffects.reduceToZeroOnTouch(view, 0.85f, null) {
                // Reloads the activity-scoped profile so screens sharing that model see the new
                // points, then leaves after 200 ms.
                activity?.let { ViewModelProviders.of(it).get(ProfileViewModel::class.java).reloadProfile() }
                fragmentView.postDelayed({
                    activity?.onBackPressed()
                }, 200)
            }
        }
        fragmentView.findViewById<View>(R.id.action_close).setOnClickListener { view ->
            ViewEffects.reduceToZeroOnTouch(view, 0.85f, null) {
                activity?.let { ViewModelProviders.of(it).get(ProfileViewModel::class.java).reloadProfile() }
                fragmentView.postDelayed({
                    activity?.onBackPressed()
                }, 200)
            }
        }
        // Gift and cash-out are unlocked when the entrance fade ends; confirm is unlocked when the
        // result fade ends.
        gift.isClickable = false
        confirmButton.isClickable = false
        cashOutButton.isClickable = false
        return fragmentView
    }

    /**
     * Picks a random gift image and starts the entrance after 500 ms.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val resources = resources
        // The upper bound is exclusive, so the values are 1 to 4, each picking one of four images
        // with equal chance.
        when (Random(System.currentTimeMillis()).nextInt(1, 5)) {
            4 -> gift.setImageDrawable(resources.getDrawable(R.drawable.gift4, null))
            3 -> gift.setImageDrawable(resources.getDrawable(R.drawable.gift3, null))
            2 -> gift.setImageDrawable(resources.getDrawable(R.drawable.gift2, null))
            else -> gift.setImageDrawable(resources.getDrawable(R.drawable.gift1, null))
        }
        fragmentView.postDelayed({
            playGiftEntrance()
        }, 500)
    }

    /**
     * Reads the profile that is already cached in the activity-scoped model; a later update to
     * that model does not reach this field.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            val profileViewModel = ViewModelProviders.of(it).get(ProfileViewModel::class.java)
            profile = profileViewModel.profileOverview.value
        }
    }

    /**
     * No setup happens here; the screen's flow starts from onActivityCreated.
     */
    override fun init() {

    }

    override fun ready(config: ReadyConfig?) {

    }

    /**
     * Releases the current player once the view is gone, so the screen does not keep a player
     * reference.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
