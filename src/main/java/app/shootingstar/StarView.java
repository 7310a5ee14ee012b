/*
 * A ConstraintLayout that draws a star with a trail of confetti particles and bursts it into
 * confetti when dismissed. The constructor only stores settings; the first layout pass runs
 * init(), which builds the star image, picks a particle emitter by star type, adds the image and
 * starts emission. animateStar() then ramps the emitter over a duration until the view is
 * dismissed. dismiss() stops the trail, hides the image, fires five one-shot bursts sized by
 * points, may float a "+points" label, and notifies the listener twice. starImage and
 * confettiManager are created by init() and read by dismiss() and animateStar(), so both depend on
 * layout having happened first.
 */
package app.shootingstar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.github.jinatonic.confetti.ConfettiManager;
import com.github.jinatonic.confetti.ConfettiSource;
import com.github.jinatonic.confetti.ConfettoGenerator;
import com.github.jinatonic.confetti.confetto.BitmapConfetto;
import com.github.jinatonic.confetti.confetto.Confetto;

import java.util.Locale;
import java.util.Random;

import app.auth.AppLogger;

import rocks.castl.castl.CastlApp;
import rocks.castl.castl.R;

public class StarView extends ConstraintLayout {
    private static final String TAG = StarView.class.getSimpleName();
    private final Context context;
    private final Direction direction;
    private final StarType initialType;
    private final StarListener listener;
    private final int points;
    private ImageView starImage;
    private ConfettiManager confettiManager;
    /**
     * Set by dismiss() and checked on every frame of animateStar() so the ramp cancels itself once
     * the star is gone.
     */
    boolean dismissed;
    /**
     * Only stored by setStarType() and printed by toString(); all behaviour is chosen from
     * initialType instead.
     */
    private StarType starType;
    private float speed;

    static {
        // Registers this class's tag with AppLogger once, when the class loads.
        AppLogger.enableTag(TAG);
    }

    public StarView(Context _context, float starSpeed, int starPoints, Direction starDirection, StarType starType, StarListener listener) {
        super(_context);
        speed = starSpeed;
        context = _context;
        direction = starDirection;
        initialType = starType;
        this.listener = listener;
        points = starPoints;

        // init() needs the laid-out size, because it centres the emitter with getWidth() and
        // getHeight(), which are 0 before layout. The listener removes itself, so later relayouts
        // never rebuild the star.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {
                init();
                removeOnLayoutChangeListener(this);
            }
        });
    }

    /**
     * Does nothing until init() has created starImage. Otherwise it calls onDismissStart()
     * synchronously and onDismissed() on the main thread 333 ms later.
     */
    public void dismiss() {
        if (starImage == null) {
            return;
        }
        dismissed = true;
        if (listener != null) {
            listener.onDismissStart();
        }

        // Rate 0 stops new trail particles while those already emitted live out their TTL;
        // animateStar() sees dismissed and stops raising the rate again.
        confettiManager.setEmissionRate(0f);
        starImage.setAnimation(null);
        starImage.setVisibility(GONE);

        // Centres a child on this view by constraining all four edges to its own id; used only for
        // the score label.
        final ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.bottomToBottom = getId();
        params.topToTop = getId();
        params.leftToLeft = getId();
        params.rightToRight = getId();


        // The bitmaps are decoded and scaled on each dismiss: 15 px debris, 50 px stars and 33 px
        // particles.
        final Bitmap starBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_star_bitmap), 15, 15, true);
        final Bitmap mediumBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_star_bitmap), 50, 50, true);
        final Bitmap particleBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.shooting_star_particle_yellow), 33, 33, true);
        // Offsets the shared burst origin by half the 50 px bitmap, e.g. a 300x200 view gives
        // starX = 150 - 25 = 125 and starY = 100 - 25 = 75.
        final int starX = getWidth() / 2 - (mediumBitmap.getWidth() / 2);
        final int starY = getHeight() / 2 - (mediumBitmap.getHeight() / 2);
        final ConfettiSource starPos = new ConfettiSource(starX, starY);


        ConfettoGenerator bigFactory = new ConfettoGenerator() {
            @Override
            public Confetto generateConfetto(Random random) {
                return new BitmapConfetto(starBitmap);
            }
        };

        // Each burst uses an initial count with emission duration and rate 0, so all its confetti
        // appear at once and none follow. With points = 10 the five bursts get 5, 5, 7, 3 and 30
        // pieces; with points = 1 they get 0, 0, 1, 0 and 3.
        ConfettiManager confetti = new ConfettiManager(getContext(), bigFactory, starPos, this);
        confetti.setNumInitialCount(points/2);
        confetti.setEmissionDuration(0);
        confetti.setEmissionRate(0);
        confetti.setAccelerationX(0, 500);
        confetti.setAccelerationY(0, 500);
        confetti.setVelocityX(0, 300);
        confetti.setVelocityY(-200, 750);
        confetti.setRotationalVelocity(0f, 300f);
        confetti.setTTL(1000);
        confetti.animate();

        ConfettiManager confetti3 = new ConfettiManager(getContext(), bigFactory, starPos, this);
        confetti3.setNumInitialCount(points/2);
        confetti3.setEmissionDuration(0);
        confetti3.setEmissionRate(0);
        confetti3.setAccelerationX(0, 150);
        confetti3.setAccelerationY(0, 150);
        // Only the sign of the horizontal velocity depends on direction: +200 for EAST_TO_WEST,
        // -200 for any other direction, with a spread of 450.
        confetti3.setVelocityX(direction == Direction.EAST_TO_WEST ? 200 : -200, 450);
        confetti3.setVelocityY(0, 250);
        confetti3.setRotationalVelocity(0f, 300f);
        confetti3.setTTL(1000);
        confetti3.animate();


        ConfettoGenerator lineFactory = new ConfettoGenerator() {
            @Override
            public Confetto generateConfetto(Random random) {
                return new BitmapConfetto(mediumBitmap);
            }
        };

        ConfettiManager confetti2 = new ConfettiManager(getContext(), lineFactory, starPos, this);
        // Rounds up, so points = 10 gives ceil(6.67) = 7, while the next burst rounds down to
        // floor(3.33) = 3.
        confetti2.setNumInitialCount((int) Math.ceil(points * 2 / 3.0));
        confetti2.setEmissionDuration(0);
        confetti2.setEmissionRate(0);
        confetti2.setAccelerationX(100, 100);
        confetti2.setAccelerationY(100, 300);
        confetti2.setVelocityX(0, 250);
        confetti2.setVelocityY(0, 250);
        confetti2.setRotationalVelocity(0f, 300f);
        confetti2.setTTL(1000);
        confetti2.animate();

        ConfettiManager confetti5 = new ConfettiManager(getContext(), lineFactory, starPos, this);
        confetti5.setNumInitialCount((int) Math.floor(points / 3.0));
        confetti5.setEmissionDuration(0);
        confetti5.setEmissionRate(0);
        confetti5.setAccelerationX(0, 225);
        confetti5.setAccelerationY(0, 175);
        confetti5.setVelocityX(direction == Direction.EAST_TO_WEST ? 200 : -200, 450);
        confetti5.setVelocityY(-200, 300);
        confetti5.setRotationalVelocity(0f, 300f);
        confetti5.setTTL(1000);
        confetti5.animate();


        ConfettoGenerator particleFactory = new ConfettoGenerator() {
            @Override
            public Confetto generateConfetto(Random random) {
                return new BitmapConfetto(particleBitmap);
            }
        };

        ConfettiManager confetti4 = new ConfettiManager(getContext(), particleFactory, starPos, this);
        // The yellow particle burst is the largest, three per point. Like the other bursts it
        // lives 1000 ms.
        confetti4.setNumInitialCount(points*3);
        confetti4.setEmissionDuration(0);
        confetti4.setEmissionRate(0f);
        confetti4.setAccelerationX(0, 50);
        confetti4.setAccelerationY(0, 50);
        confetti4.setVelocityX(0, 300);
        confetti4.setVelocityY(0, 300);
        confetti4.setRotationalVelocity(0f, 300f);
        confetti4.setTTL(1000);
        confetti4.animate();


        // The floating score label appears only for ADSTAR and ROCKASTAR, matching the stars that
        // can be tapped.
        if (StarType.ADSTAR.equals(initialType) || StarType.ROCKASTAR.equals(initialType)) {
            final TextView view = new TextView(context);
            view.setLayoutParams(params);
            view.setPadding(10, 10, 10, 10);
            view.setBackgroundColor(Color.parseColor("#66000000"));
            view.setTextColor(Color.WHITE);
            view.setTextSize(15);
            view.setTypeface(view.getTypeface(), Typeface.BOLD);
            view.setText("+" + points);
            addView(view);


            // Captures this view's translation at dismiss time. Each frame the label is offset by
            // the view's later movement, so the label holds its screen position while the view
            // keeps moving, then drifts 100 px down.
            final float startX = getTranslationX();
            final float startY = getTranslationY();
            final ValueAnimator scoreAnim = ValueAnimator.ofFloat(0f, 1f);
            scoreAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            scoreAnim.setDuration(666);
            scoreAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    final float animValue = (float) animation.getAnimatedValue();
                    view.setTranslationX(startX - getTranslationX());
                    view.setTranslationY((startY - getTranslationY()) + (100 * animValue));
                    // Alpha falls with the cube of progress, e.g. 1 - 0.5^3 = 0.875 at the halfway
                    // point, so the label stays visible most of its 666 ms.
                    view.setAlpha(1 - (1f * animValue * animValue * animValue));
                }
            });
            scoreAnim.start();
        }

        // onDismissed fires at 333 ms, while the 1000 ms bursts and the 666 ms label are still
        // animating.
        CastlApp.postToMainThreadDelayed(new Runnable() {
           @Override
           public void run() {
               if (listener != null) listener.onDismissed();
           }
        }, 333);
    }

    /**
     * Must be called after init(), since each frame writes to confettiManager. The accelerating
     * interpolator makes the trail grow faster near the end. At progress 0.5 it sets TTL 675,
     * vertical velocity 1000 with spread 125, horizontal spread 125, vertical acceleration 475
     * with spread 225, and rate 125.
     */
    public void animateStar(final int duration) {
        final ValueAnimator animation = ValueAnimator.ofFloat(0f, 1f);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(duration);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float progress;
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // Cancelling here keeps a running ramp from resetting the emission rate after
                // dismiss() set it to 0.
                if (dismissed) {
                    animator.cancel();
                    return;
                }
                progress = (float) animator.getAnimatedValue();
                confettiManager.setTTL((int) (500 + (progress * 350)));
                confettiManager.setVelocityY((int) (250 + (progress * 1500)), (int) (50 + (progress * 150)));
                confettiManager.setVelocityX(0, (int) (0 + (progress * 250)));
                confettiManager.setAccelerationY((int) (100 + (progress * 750)), (int) (200 + (progress * 50)));
                confettiManager.setEmissionRate((int) (50 + (progress * 150)));
            }
        });
        animation.start();
    }

    /**
     * Generates a fresh id so the children can be constrained to this container's edges.
     */
    private void init() {
        int id = ViewGroup.generateViewId();
        setId(id);

        Bitmap bitmap;
        ConstraintLayout.LayoutParams params;
        // Tappable stars keep their bitmap size plus 70 px padding. The other type gets a fixed
        // 128 dp square, e.g. 256 px at density 2.0.
        if (StarType.ADSTAR.equals(initialType) || StarType.ROCKASTAR.equals(initialType)) {
            params = new ConstraintLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_star_bitmap);
            starImage = new ImageView(getContext());
            starImage.setPadding(70, 70, 70, 70);
        } else {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bigstar);
            starImage = new ImageView(getContext());

            int widthDp = 128;
            int widthPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp,
                    getResources().getDisplayMetrics());
            params = new ConstraintLayout.LayoutParams(widthPixels, widthPixels);
        }
        params.bottomToBottom = id;
        params.topToTop = id;
        params.leftToLeft = id;
        params.rightToRight = id;

        starImage.setImageBitmap(bitmap);
        starImage.setLayoutParams(params);

        // The spin starts only once the image has its own size, since the pivot is half its width
        // and height. The direction is random and one turn lasts 2250 to 2499 ms, repeating
        // without end.
        if (StarType.ADSTAR.equals(initialType) || StarType.ROCKASTAR.equals(initialType)) {
            setClickable(true);

            starImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    Random rand = new Random();
                    final boolean clockwise = rand.nextBoolean();
                    RotateAnimation rotate = new RotateAnimation(clockwise ? 360 : 0, clockwise ? 0 : 360, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                    rotate.setDuration(2250 + rand.nextInt(250));
                    rotate.setInterpolator(new LinearInterpolator());
                    rotate.setRepeatMode(ValueAnimator.RESTART);
                    rotate.setRepeatCount(ValueAnimator.INFINITE);
                    starImage.startAnimation(rotate);
                    starImage.removeOnLayoutChangeListener(this);
                }
            });
        } else {
            setClickable(false);
            starImage.setClickable(false);
        }

        // Tappable stars trail white particles, the other type yellow, both scaled to 33 px.
        final Bitmap particleBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
        (StarType.ADSTAR.equals(initialType) || StarType.ROCKASTAR.equals(initialType)) ? R.drawable.shooting_star_particle_white : R.drawable.shooting_star_particle_yellow), 33, 33, true);
        // Centres the emitter by half the 33 px bitmap, using integer division: 33 / 2 = 16.
        final int starX = getWidth() / 2 - (particleBitmap.getWidth() / 2);
        final int starY = getHeight() / 2 - (particleBitmap.getHeight() / 2);

        final ConfettoGenerator starFactory = new ConfettoGenerator() {
            @Override
            public Confetto generateConfetto(Random random) {
                return new BitmapConfetto(particleBitmap);
            }
        };

        // The trail emits for 7500 ms. Its vertical acceleration and velocity scale with speed,
        // e.g. speed 1.5 gives -120, and the horizontal push flips sign with direction.
        if (StarType.ADSTAR.equals(initialType) || StarType.ROCKASTAR.equals(initialType)) {
            final ConfettiSource starPos = new ConfettiSource(starX, starY);

            confettiManager = new ConfettiManager(context, starFactory, starPos, this);
            confettiManager.setEmissionDuration(7500);
            confettiManager.setEmissionRate(50f);
            confettiManager.setAccelerationX(direction == Direction.EAST_TO_WEST ? 80 : -80, 10);
            confettiManager.setAccelerationY(speed * -80, 10);
            confettiManager.setVelocityX(direction == Direction.EAST_TO_WEST ? 80 : -80, 40);
            confettiManager.setVelocityY(speed * -80, 40);
            confettiManager.setRotationalVelocity(0f, 100f);
            confettiManager.setTTL(1500);
            confettiManager.enableFadeOut(new android.view.animation.AccelerateInterpolator(getContext(), null));
            // A tap on the image itself dismisses the star. A tap elsewhere in the container only
            // reports onStarClick().
            starImage.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppLogger.debug(TAG, "clicked the star");
                    dismiss();
                }
            });

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onStarClick();
                }
            });

        } else if (StarType.SHOOTUPSTAR.equals(initialType)) {
            // Horizontal line source 75px below the centre
            final ConfettiSource starPos = new ConfettiSource(starX - 35, starY + 75, starX + 35, starY + 75);

            // Emission duration Long.MAX_VALUE keeps this type's downward stream going with no
            // time limit. No click handling is installed, and the image and container were set
            // unclickable above.
            confettiManager = new ConfettiManager(context, starFactory, starPos, this);
            confettiManager.setEmissionDuration(Long.MAX_VALUE);
            confettiManager.setEmissionRate(50f);
            confettiManager.setAccelerationX(0, 0);
            confettiManager.setAccelerationY(100, 100);
            confettiManager.setVelocityX(0, 40);
            confettiManager.setVelocityY(250, 50);
            confettiManager.setRotationalVelocity(0f, 300f);
            confettiManager.setTTL(500);
        }

        // Elevation exists only from Lollipop on, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            starImage.setElevation(10f);
        }

        addView(starImage);

        // Posting defers animate() until the layout callback that called init() has returned,
        // rather than starting emission from inside it.
        CastlApp.postToMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                confettiManager.animate();
            }
        }, 0);
    }

    /**
     * Affects only toString(); it does not change the emitter or click behaviour fixed in init().
     */
    public void setStarType(final StarType type) {
        starType = type;
    }

    @Override
    public String toString() {
        // Locale.US keeps the formatted text the same regardless of device locale.
        return String.format(Locale.US, "%s %s %s", direction, starType, super.toString());
    }

    /**
     * ADSTAR and ROCKASTAR behave the same here (spinning, tappable, white trail, score label);
     * SHOOTUPSTAR gets the fixed-size image and upward stream.
     */
    public enum StarType {
        ADSTAR,
        ROCKASTAR,
        SHOOTUPSTAR
    }

    /**
     * Only EAST_TO_WEST is tested by value; WEST_TO_EAST and SOUTH_TO_NORTH share the same sign
     * choices.
     */
    public enum Direction {
        EAST_TO_WEST,
        WEST_TO_EAST,
        SOUTH_TO_NORTH
    }

    /**
     * Invoked on the main thread: onDismissStart when dismiss() begins, onDismissed 333 ms later,
     * and onStarClick for taps on the container outside the image. A null listener is allowed.
     */
    public interface StarListener {
        void onDismissed();

        void onDismissStart();

        void onStarClick();
    }
}
