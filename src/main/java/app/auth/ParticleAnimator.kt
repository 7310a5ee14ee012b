/*
 * Draws short particle effects over a ViewGroup: confetti bursts of a single bitmap, lone star
 * ImageViews that drift away, and a floating "+count" badge. Every entry point checks for a null
 * context or parent first, converts dp into pixels with the display density, and builds a one-shot
 * animation. Confetti bursts go through ConfettiManager with an emission rate of zero, so each
 * burst releases only its initial count at once. The other effects add a child view to the parent
 * and run a ValueAnimator whose end listener removes that view again.
 */
package app.auth

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.toBitmap
import com.github.jinatonic.confetti.ConfettiManager
import com.github.jinatonic.confetti.ConfettiSource
import com.github.jinatonic.confetti.ConfettoGenerator
import com.github.jinatonic.confetti.confetto.BitmapConfetto
import java.util.Random
import rocks.castl.castl.R
import rocks.castl.castl.model.config.ParticleConfig
import rocks.castl.castl.stars.AnimatedStar
import rocks.castl.castl.stars.BasicStar

/**
 * Holds only a companion object. All of its functions are reached through the companion, so the
 * class is never instantiated for state.
 */
class ParticleAnimator {

    companion object {

        /**
         * The log tag is the class's simple name. It is enabled once, when the companion is first
         * initialised, so debug logging works before any effect runs.
         */
        private val tag = ParticleAnimator::class.java.simpleName

        init {
            // Runs once, on the first use of the companion, before any effect method is called.
            AppLogger.enableTag(tag)
        }

        // Posts the animation selected by the config's type onto the parent.
        @JvmStatic
        fun spawn(context: Context, parent: ViewGroup, config: ParticleConfig) {
            // Each branch posts its work to the parent's message queue, so the effect runs on the
            // parent's thread after the current message has finished. Animation types not listed
            // fall into the empty else branch and do nothing.
            when (config.animationType) {
                ParticleConfig.AnimationType.shootStar -> {
                    parent.post { shoot(context, parent, config) }
                }
                ParticleConfig.AnimationType.starSparkle -> {
                    parent.post { sparkleStar(context, parent, config) }
                }
                ParticleConfig.AnimationType.challengeRating -> {
                    parent.post { challenge(context, parent, config) }
                }
                ParticleConfig.AnimationType.starExplosion -> {
                    parent.post { sparkleIcon(context, parent, config) }
                }
                else -> {
                }
            }
        }

        /**
         * All five interpolators map x to 1 - x², which falls from 1 at x = 0 to 0.75 at x = 0.5
         * and 0 at x = 1. Each one is passed to enableFadeOut for a different effect.
         */
        object SparkleInterpolator : Interpolator {
            override fun getInterpolation(x: Float): Float {
                return 1 - x * x
            }
        }

        object ShootInterpolator : Interpolator {
            override fun getInterpolation(x: Float): Float {
                return 1 - x * x
            }
        }

        object ExplosionInterpolator : Interpolator {
            override fun getInterpolation(x: Float): Float {
                return 1 - x * x
            }
        }

        object SparkleStarInterpolator : Interpolator {
            override fun getInterpolation(x: Float): Float {
                return 1 - x * x
            }
        }

        object SparkleIconInterpolator : Interpolator {
            override fun getInterpolation(x: Float): Float {
                return 1 - x * x
            }
        }

        /**
         * Handles starExplosion configs by bursting ten 20 dp copies of the BasicStar icon from a
         * point offset from the config position. The config values are in dp.
         */
        private fun sparkleIcon(context: Context?, parent: ViewGroup?, config: ParticleConfig) {
            AppLogger.debug(tag, "sparkle $context $parent $config")
            if (parent == null || context == null) return

            val resources = context.resources

            // Shifts the origin left by a third of the width and up by half of the height before
            // converting to pixels. For example, x = 100, width = 30, y = 200 and height = 40 give
            // (90, 180) dp, which is (180, 360) px at density 2.
            val x = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (config.x - config.width / 3).toFloat(), resources.displayMetrics)
            val y = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (config.y - config.height / 2).toFloat(), resources.displayMetrics)

            val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics).toInt()
            // Renders the bitmap once. The generator then returns a new confetto that wraps this
            // same bitmap for every particle.
            val starBitmap = AnimatedStar.getIcon(context, BasicStar::class.java).toBitmap(size, size)

            val point = ConfettiSource(x.toInt(), y.toInt())
            val generator = object : ConfettoGenerator {
                override fun generateConfetto(random: Random): BitmapConfetto {
                    return BitmapConfetto(starBitmap)
                }
            }

            // An emission duration and rate of zero mean only the initial count is released. In
            // each velocity and acceleration pair, the first value is the mean and the second is
            // the spread, so the particles scatter in every direction around the source. Particles
            // live for 500 ms.
            ConfettiManager(context, generator, point, parent)
                .setNumInitialCount(10)
                .setEmissionDuration(0L)
                .setEmissionRate(0f)
                .setAccelerationX(0f, 600f)
                .setAccelerationY(0f, 600f)
                .setVelocityX(0f, 400f)
                .setVelocityY(0f, 400f)
                .setRotationalVelocity(0f, 300f)
                .setTTL(500L)
                .enableFadeOut(SparkleIconInterpolator)
                .animate()
        }

        /**
         * Like sparkleIcon, but the bitmap comes from a drawable resource chosen by config.image.
         * The bitmap is scaled to config.width dp square, and config.count sets how many particles
         * are released.
         */
        private fun sparkleStar(context: Context?, parent: ViewGroup?, config: ParticleConfig) {
            AppLogger.debug(tag, "sparkle $context $parent $config")
            if (parent == null || context == null) return

            val resources = context.resources

            val x = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (config.x - config.width / 3).toFloat(), resources.displayMetrics)
            val y = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (config.y - config.height / 2).toFloat(), resources.displayMetrics)

            val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.width.toFloat(), resources.displayMetrics).toInt()
            // Only "star-sparkle" selects the yellow particle. "star-sparkle-white" and any other
            // value fall back to the white one.
            val starBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, when(config.image){
                "star-sparkle" -> R.drawable.shooting_star_particle_yellow
                "star-sparkle-white" -> R.drawable.shooting_star_particle_white
                else -> R.drawable.shooting_star_particle_white
            }), size, size, true)

            val point = ConfettiSource(x.toInt(), y.toInt())
            val generator = object : ConfettoGenerator {
                override fun generateConfetto(random: Random): BitmapConfetto {
                    return BitmapConfetto(starBitmap)
                }
            }

            // Uses half of sparkleIcon's speed and acceleration spread, so this burst stays
            // tighter around the source.
            ConfettiManager(context, generator, point, parent)
                .setNumInitialCount(config.count)
                .setEmissionDuration(0L)
                .setEmissionRate(0f)
                .setAccelerationX(0f, 300f)
                .setAccelerationY(0f, 300f)
                .setVelocityX(0f, 200f)
                .setVelocityY(0f, 200f)
                .setRotationalVelocity(0f, 300f)
                .setTTL(500L)
                .enableFadeOut(SparkleStarInterpolator)
                .animate()
        }

        @JvmStatic
        fun sparkle(context: Context?, x: Float, y: Float, count: Int, parent: ViewGroup?) {
            AppLogger.debug(tag, "sparkle $context $parent")
            if (parent == null || context == null) return

            val resources = context.resources
            val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics).toInt()
            // Half of the bitmap size, subtracted from both coordinates so that the bitmap is
            // centred on (x, y). At density 3, size = 72 and adjust = 36, so a touch at (500, 800)
            // gives a source at (464, 764).
            val adjust = (size / 2).toFloat()

            val starBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.shooting_star_particle_yellow), size, size, true)

            val point = ConfettiSource((x - adjust).toInt(), (y - adjust).toInt())
            val generator = object : ConfettoGenerator {
                override fun generateConfetto(random: Random): BitmapConfetto {
                    return BitmapConfetto(starBitmap)
                }
            }

            ConfettiManager(context, generator, point, parent)
                .setNumInitialCount(count)
                .setEmissionDuration(0L)
                .setEmissionRate(0f)
                .setAccelerationX(0f, 300f)
                .setAccelerationY(0f, 300f)
                .setVelocityX(0f, 200f)
                .setVelocityY(0f, 200f)
                .setRotationalVelocity(0f, 300f)
                .setTTL(500L)
                .enableFadeOut(SparkleInterpolator)
                .animate()
        }

        /**
         * Takes x and y in pixels and centres the 20 dp BasicStar bitmap on them by subtracting
         * half of its size.
         */
        fun starExplosion(context: Context?, parent: ViewGroup?, count: Int, x: Int, y: Int) {
            if (context == null || parent == null) return

            AppLogger.debug(tag, "starExplosion $x $y $context $parent")

            val resources = context.resources

            val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics).toInt()
            val starBitmap = AnimatedStar.getIcon(context, BasicStar::class.java).toBitmap(size, size)

            val point = ConfettiSource(x - size / 2, y - size / 2)
            val generator = object : ConfettoGenerator {
                override fun generateConfetto(random: Random): BitmapConfetto {
                    return BitmapConfetto(starBitmap)
                }
            }

            // The positive X means and negative Y means bias the burst to the right and upward,
            // because screen Y grows downward. Particles live for 750 ms, longer than the other
            // bursts.
            ConfettiManager(context, generator, point, parent)
                .setNumInitialCount(count)
                .setEmissionDuration(0L)
                .setEmissionRate(0f)
                .setAccelerationX(200f, 400f)
                .setAccelerationY(-200f, 400f)
                .setVelocityX(100f, 400f)
                .setVelocityY(-100f, 400f)
                .setRotationalVelocity(0f, 300f)
                .setTTL(750L)
                .enableFadeOut(ExplosionInterpolator)
                .animate()
        }

        /**
         * Handles shootStar configs. It adds one ImageView of config.starType's icon to the parent
         * and animates it for 3 s, then removes it.
         */
        private fun shoot(context: Context?, parent: ViewGroup?, config: ParticleConfig) {
            AppLogger.debug(tag, "shoot $context $parent $config")
            if (context == null || parent == null) return

            val resources = context.resources
            // The view is config.width dp square. Its origin uses the same width/3 and height/2
            // offsets as the confetti effects.
            val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.width.toFloat(), resources.displayMetrics).toInt()
            val adjustX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (config.x - config.width / 3).toFloat(), resources.displayMetrics)
            val adjustY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (config.y - config.height / 2).toFloat(), resources.displayMetrics)

            val drawable: Drawable = AnimatedStar.getIcon(context, config.starType.clazz)
            val particle = ImageView(context)
            particle.id = View.generateViewId()
            particle.setImageDrawable(drawable)
            // Adding the view first gives it the parent's default layout params. Those params are
            // then read and resized, which the next lines depend on.
            parent.addView(particle)

            val layoutParams = particle.layoutParams
            layoutParams.width = size
            layoutParams.height = size

            particle.layoutParams = layoutParams
            particle.x = adjustX
            particle.y = adjustY

            val rand = Random()
            // deltaY is in [-400, 399] px, so the star goes up or down. deltaX is in [75, 274] px,
            // so it always moves right. rotate is in [-360, 359] degrees.
            val deltaY = rand.nextInt(800) - 400
            val deltaX = 75 + rand.nextInt(200)
            val rotate = rand.nextInt(720) - 360

            val animator = ValueAnimator.ofFloat(0f, 1f)
            animator.duration = 3000

            // Decelerates with factor 2, so most of the movement happens early in the 3 s run.
            animator.interpolator = DecelerateInterpolator(2.0f)

            // The start position is captured once, after positioning, so every frame is computed
            // from the same origin.
            val x = particle.x
            val y = particle.y

            animator.addUpdateListener { va -> animate(x, y, deltaX, deltaY, rotate, particle, va) }
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
                // Removes the particle when the animator ends, so finished stars do not pile up in
                // the parent.
                override fun onAnimationEnd(animation: Animator) {
                    parent.removeView(particle)
                }
            })

            animator.start()
        }

        /**
         * Takes x and y in pixels. It shows a 32 dp BasicStar centred on that point, optionally
         * tinted, and then uses the same 3 s drift-and-fade as shoot.
         */
        fun shootStar(context: Context?, parent: ViewGroup?, x: Int, y: Int, tint: Int?) {
            AppLogger.debug(tag, "shootStar  $x $y $context $parent")
            if (context == null || parent == null) return

            val particle = ImageView(context)
            particle.id = View.generateViewId()
            val drawable = AnimatedStar.getIcon(context, BasicStar::class.java)
            // The tint is applied to the drawable before it is set on the view. A null tint leaves
            // the icon's own colours.
            if (tint != null) {
                drawable.setTint(tint)
            }
            particle.setImageDrawable(drawable)
            parent.addView(particle)

            val resources = context.resources
            val layoutParams = particle.layoutParams
            layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, resources.displayMetrics).toInt()
            layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, resources.displayMetrics).toInt()

            particle.layoutParams = layoutParams
            // Subtracts half of the pixel size so that the star's centre sits on (x, y).
            particle.x = (x - layoutParams.width / 2).toFloat()
            particle.y = (y - layoutParams.height / 2).toFloat()

            val rand = Random()
            // deltaY is in [-100, 499] px, so the star mostly rises. deltaX is in [200, 599] px,
            // always to the right, which is a longer sweep than in shoot.
            val deltaY = rand.nextInt(600) - 100
            val deltaX = rand.nextInt(400) + 200
            val rotate = rand.nextInt(720) - 360

            val animator = ValueAnimator.ofFloat(0f, 1f)
            animator.duration = 3000

            animator.interpolator = DecelerateInterpolator(2.0f)

            val startX = particle.x
            val startY = particle.y

            animator.addUpdateListener { va -> animate(startX, startY, deltaX, deltaY, rotate, particle, va) }
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    parent.removeView(particle)
                }
            })

            animator.start()
        }

        /**
         * Handles challengeRating configs. It bursts ten 32 dp copies of config.imageResource for
         * 1 s, then shows a "+count" badge when count is positive.
         */
        private fun challenge(context: Context?, parent: ViewGroup?, config: ParticleConfig) {
            AppLogger.debug(tag, "challenge $context $parent $config")
            if (context == null || parent == null) return

            val resources = context.resources

            // 32/3 and 16 are a third and a half of the 32 dp bitmap size, matching the offsets
            // the other effects take from config width and height.
            val x = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.x.toFloat() - 32f / 3, resources.displayMetrics)
            val y = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.y.toFloat() - 16f, resources.displayMetrics)

            val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, resources.displayMetrics).toInt()
            val starBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.resources, config.imageResource), size, size, true)

            val point = ConfettiSource(x.toInt(), y.toInt())
            val generator = object : ConfettoGenerator {
                override fun generateConfetto(random: Random): BitmapConfetto {
                    return BitmapConfetto(starBitmap)
                }
            }

            ConfettiManager(context, generator, point, parent)
                .setNumInitialCount(10)
                .setEmissionDuration(0L)
                .setEmissionRate(0f)
                .setAccelerationX(100f, 300f)
                .setAccelerationY(100f, 300f)
                .setVelocityX(0f, 300f)
                .setVelocityY(0f, 300f)
                .setRotationalVelocity(0f, 200f)
                .setTTL(1000L)
                .enableFadeOut(ShootInterpolator)
                .animate()

            // A count of zero or less skips the badge. The badge receives the unshifted config
            // position, converted to pixels.
            if (config.count > 0) {
                addSparkleText(context,
                    parent,
                    config.count,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.x.toFloat(), resources.displayMetrics).toInt(),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.y.toFloat(), resources.displayMetrics).toInt())
            }
        }

        /**
         * Shows a circular badge reading "+count" that rises, drifts sideways, spins, shrinks and
         * fades over 1 s, then removes itself. The parameters x and y are in pixels.
         */
        @SuppressLint("SetTextI18n")
        fun addSparkleText(context: Context?, parent: ViewGroup, count: Int, x: Int, y: Int) {
            if (context == null) return

            val num = AppCompatTextView(context)
            val resources = context.resources
            // All of the badge's dimensions derive from an 8 dp unit. The view is 6 units (48 dp)
            // square, so 3 units is half of its width.
            val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
            val adjust = padding * 6
            val layoutParams = ConstraintLayout.LayoutParams(adjust, adjust)

            num.layoutParams = layoutParams
            num.gravity = Gravity.CENTER
            num.background = context.resources.getDrawable(R.drawable.ic_circle_white, null)
            num.backgroundTintList = ColorStateList.valueOf(context.getColor(R.color.colorIcChallenges))
            num.setPadding(padding, padding, padding, padding)
            num.setTextColor(context.resources.getColor(R.color.white))
            num.textSize = 24f

            // Font resources can be loaded only on API 26 and later. Older devices get the default
            // typeface made bold.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                num.typeface = context.resources.getFont(R.font.nunito_sans_black)
            } else {
                num.setTypeface(num.typeface, Typeface.BOLD)
            }

            num.text = "+$count"

            parent.addView(num)

            // Recentres the badge horizontally on x, using its laid-out width, each time its
            // layout changes.
            num.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                num.x = (x - num.width / 2).toFloat()
            }

            val animator = ValueAnimator.ofFloat(0f, 1f)
            animator.interpolator = LinearInterpolator()
            animator.duration = 1000

            val rand = Random()
            // The sideways drift is in [-5, 5) units and the spin is in [-180, 179] degrees. Both
            // are reached at the end of the animation.
            val deltaX = rand.nextInt(padding * 10) - padding * 5
            val rotate = rand.nextInt(360) - 180

            // The badge starts 4 units above y and rises 16 units over the run. At density 2 the
            // unit is 16 px, so y = 600 starts at 536 and ends at 280.
            val startY = y - padding * 4
            animator.addUpdateListener { a ->
                val value = a.animatedValue as Float

                num.translationY = (startY - padding * 16 * value)
                // Subtracting 3 units, half of the badge's width, centres the badge on x before
                // the drift is added.
                num.translationX = x - padding * 3 + deltaX * value

                num.rotation = rotate * value
                // Alpha is 1 - v³ and scale is 1 - 0.5v³. Both stay near full early on, and at the
                // end the badge is invisible and at half size. At v = 0.5, alpha is 0.875 and
                // scale is 0.9375.
                num.alpha = 1.0f - value * 1.0f * value * value
                val scale = 1.0f - 0.5f * value * value * value

                num.scaleX = scale
                num.scaleY = scale
            }
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    parent.removeView(num)
                }
            })

            animator.start()
        }

        /**
         * Shared frame update for shoot and shootStar. It writes translation offsets from the
         * captured start, so the view ends deltaX px to the right of it and deltaY px above it.
         * Alpha is 1 - v³, which is 0.875 at v = 0.5 and 0 at the end. Rotation reaches `rotate`
         * degrees.
         */
        private fun animate(x: Float, y: Float, deltaX: Int, deltaY: Int, rotate: Int, particle: ImageView, va: ValueAnimator) {
            val value = va.animatedValue as Float
            particle.translationX = x + deltaX * value
            // deltaY is negated because screen Y grows downward, so a positive deltaY moves the
            // particle up.
            particle.translationY = y + (-deltaY * value)
            particle.alpha = 1 - value * value * value
            particle.rotation = rotate * value
        }
    }
}
