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

import e.b.a.a.d_2;

import java.util.Locale;
import java.util.Random;

import app.auth.AppLogger;

import rocks.castl.castl.CastlApp;
import rocks.castl.castl.R;

/**
 * Layout that adds a star image and a particle emitter once it is first laid out. On dismiss it
 * swaps them for a burst and, for ADSTAR and ROCKASTAR, a fading "+points" label.
 */
public class StarView extends ConstraintLayout {
    private static final String TAG = StarView.class.getSimpleName();
    private final Context context;
    private final Direction direction;
    private final StarType initialType;
    private final StarListener listener;
    private final int points;
    private ImageView starImage;
    private e.b.a.a.a confettiManager;
    private boolean dismissed;
    private StarType starType;
    private float speed;

    static {
        AppLogger.registerTag(TAG);
    }

    public StarView(Context _context, float starSpeed, int starPoints, Direction starDirection, StarType starType, StarListener listener) {
        super(_context);
        speed = starSpeed;
        context = _context;
        direction = starDirection;
        initialType = starType;
        this.listener = listener;
        points = starPoints;

        // init needs the measured width and height to centre the emitter, so it waits for the
        // first layout change. It then unregisters so later layouts do not add a second star.
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {
                init();
                removeOnLayoutChangeListener(this);
            }
        });
    }

    public void dismiss() {
        // starImage is only assigned in init, so a dismiss before the first layout does nothing
        // and calls no listener.
        if (starImage == null) {
            return;
        }
        dismissed = true;
        if (listener != null) {
            listener.onDismissStart();
        }

        confettiManager.s(0f);
        starImage.setAnimation(null);
        starImage.setVisibility(GONE);

        final ConstraintLayout.b_2 params = new ConstraintLayout.b_2(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // These take the id that init gave this layout; reaching here means init has run.
        params.k = getId();
        params.h = getId();
        params.d = getId();
        params.g = getId();


        // The same resource is decoded at two sizes, 15 px and 50 px. The burst is centred on the
        // 50 px one: a width of 400 gives starX = 200 - 25 = 175.
        final Bitmap starBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_star_bitmap), 15, 15, true);
        final Bitmap mediumBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_star_bitmap), 50, 50, true);
        final Bitmap particleBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.shooting_star_particle_yellow), 33, 33, true);
        final int starX = getWidth() / 2 - (mediumBitmap.getWidth() / 2);
        final int starY = getHeight() / 2 - (mediumBitmap.getHeight() / 2);
        final e.b.a.a.b_2 starPos = new e.b.a.a.b_2(starX, starY);


        d_2 bigFactory = new d_2() {
            @Override
            public e.b.a.a.f.b_2 generateConfetto(Random random) {
                return new e.b.a.a.f.a(starBitmap);
            }
        };

        e.b.a.a.a confetti = new e.b.a.a.a(getContext(), bigFactory, starPos, this);
        // These values scale with points. For 10 points the bursts get 5, 5, 7, 3 and 30; ceil and
        // floor keep the two line bursts summing to points. With 0 points every value is 0.
        confetti.t(points/2);
        confetti.r(0);
        confetti.s(0);
        confetti.p(0, 500);
        confetti.q(0, 500);
        confetti.w(0, 300);
        confetti.x(-200, 750);
        confetti.u(0f, 300f);
        confetti.v(1000);
        confetti.h();

        e.b.a.a.a confetti3 = new e.b.a.a.a(getContext(), bigFactory, starPos, this);
        confetti3.t(points/2);
        confetti3.r(0);
        confetti3.s(0);
        confetti3.p(0, 150);
        confetti3.q(0, 150);
        // EAST_TO_WEST gives +200; WEST_TO_EAST and SOUTH_TO_NORTH both give -200.
        confetti3.w(direction == Direction.EAST_TO_WEST ? 200 : -200, 450);
        confetti3.x(0, 250);
        confetti3.u(0f, 300f);
        confetti3.v(1000);
        confetti3.h();


        d_2 lineFactory = new d_2() {
            @Override
            public e.b.a.a.f.b_2 generateConfetto(Random random) {
                return new e.b.a.a.f.a(mediumBitmap);
            }
        };

        e.b.a.a.a confetti2 = new e.b.a.a.a(getContext(), lineFactory, starPos, this);
        confetti2.t((int) Math.ceil(points * 2 / 3.0));
        confetti2.r(0);
        confetti2.s(0);
        confetti2.p(100, 100);
        confetti2.q(100, 300);
        confetti2.w(0, 250);
        confetti2.x(0, 250);
        confetti2.u(0f, 300f);
        confetti2.v(1000);
        confetti2.h();

        e.b.a.a.a confetti5 = new e.b.a.a.a(getContext(), lineFactory, starPos, this);
        confetti5.t((int) Math.floor(points / 3.0));
        confetti5.r(0);
        confetti5.s(0);
        confetti5.p(0, 225);
        confetti5.q(0, 175);
        confetti5.w(direction == Direction.EAST_TO_WEST ? 200 : -200, 450);
        confetti5.x(-200, 300);
        confetti5.u(0f, 300f);
        confetti5.v(1000);
        confetti5.h();


        d_2 particleFactory = new d_2() {
            @Override
            public e.b.a.a.f.b_2 generateConfetto(Random random) {
                return new e.b.a.a.f.a(particleBitmap);
            }
        };

        e.b.a.a.a confetti4 = new e.b.a.a.a(getContext(), particleFactory, starPos, this);
        confetti4.t(points*3);
        confetti4.r(0);
        confetti4.s(0f);
        confetti4.p(0, 50);
        confetti4.q(0, 50);
        confetti4.w(0, 300);
        confetti4.x(0, 300);
        confetti4.u(0f, 300f);
        confetti4.v(1000);
        confetti4.h();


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


            // The start translation is captured once and the layout's current translation is
            // subtracted each frame. This holds the label where the star was dismissed while this
            // layout keeps moving. The label sinks 100 px over 666 ms. Alpha is 1 - t³, so it is
            // 0.875 at t = 0.5 and 0 at the end.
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
                    view.setAlpha(1 - (1f * animValue * animValue * animValue));
                }
            });
            scoreAnim.start();
        }

        // onDismissed fires 333 ms after onDismissStart, halfway through the label animation.
        CastlApp.postToMainThreadDelayed(new Runnable() {
           @Override
           public void run() {
               if (listener != null) listener.onDismissed();
           }
        }, 333);
    }

    /**
     * Must run after init, because confettiManager is assigned there. Values grow linearly with
     * the accelerated progress. At progress 1 they are 850, (1750, 200), (0, 250), (850, 250) and
     * 200.
     */
    public void animateStar(final int duration) {
        final ValueAnimator animation = ValueAnimator.ofFloat(0f, 1f);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(duration);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float progress;
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                progress = (float) animator.getAnimatedValue();
                confettiManager.v((int) (500 + (progress * 350)));
                confettiManager.x((int) (250 + (progress * 1500)), (int) (50 + (progress * 150)));
                confettiManager.w(0, (int) (0 + (progress * 250)));
                confettiManager.q((int) (100 + (progress * 750)), (int) (200 + (progress * 50)));
                confettiManager.s((int) (50 + (progress * 150)));
            }
        });
        animation.start();
    }

    /**
     * The generated id is written into four fields of the image's params below and reused by
     * dismiss for the label.
     */
    private void init() {
        int id = ViewGroup.generateViewId();
        setId(id);

        Bitmap bitmap;
        ConstraintLayout.b_2 params;
        if (StarType.ADSTAR.equals(initialType) || StarType.ROCKASTAR.equals(initialType)) {
            params = new ConstraintLayout.b_2(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_star_bitmap);
            starImage = new ImageView(getContext());
            starImage.setPadding(70, 70, 70, 70);
        } else {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bigstar);
            starImage = new ImageView(getContext());

            int widthDp = 128;
            // 128 dp scales with display density, e.g. 256 px at density 2.0.
            int widthPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp,
                    getResources().getDisplayMetrics());
            params = new ConstraintLayout.b_2(widthPixels, widthPixels);
        }
        params.k = id;
        params.h = id;
        params.d = id;
        params.g = id;

        starImage.setImageBitmap(bitmap);
        starImage.setLayoutParams(params);

        if (StarType.ADSTAR.equals(initialType) || StarType.ROCKASTAR.equals(initialType)) {
            setClickable(true);

            // Rotation starts on the image's first layout, and the listener is removed so
            // relayouts do not restart it. The direction is random, and one turn takes 2250 to
            // 2499 ms because nextInt(250) yields 0 to 249.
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

        final Bitmap particleBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
        (StarType.ADSTAR.equals(initialType) || StarType.ROCKASTAR.equals(initialType)) ? R.drawable.shooting_star_particle_white : R.drawable.shooting_star_particle_yellow), 33, 33, true);
        // Centres the 33 px bitmap. Integer division gives 200 - 16 = 184 for a width of 400.
        final int starX = getWidth() / 2 - (particleBitmap.getWidth() / 2);
        final int starY = getHeight() / 2 - (particleBitmap.getHeight() / 2);

        final d_2 starFactory = new d_2() {
            @Override
            public e.b.a.a.f.b_2 generateConfetto(Random random) {
                return new e.b.a.a.f.a(particleBitmap);
            }
        };

        if (StarType.ADSTAR.equals(initialType) || StarType.ROCKASTAR.equals(initialType)) {
            final e.b.a.a.b_2 starPos = new e.b.a.a.b_2(starX, starY);

            confettiManager = new e.b.a.a.a(context, starFactory, starPos, this);
            confettiManager.r(7500);
            confettiManager.s(50f);
            // The first arguments flip sign with direction: +80 for EAST_TO_WEST and -80
            // otherwise. The speed-scaled ones give -120 at speed 1.5.
            confettiManager.p(direction == Direction.EAST_TO_WEST ? 80 : -80, 10);
            confettiManager.q(speed * -80, 10);
            confettiManager.w(direction == Direction.EAST_TO_WEST ? 80 : -80, 40);
            confettiManager.x(speed * -80, 40);
            confettiManager.u(0f, 100f);
            confettiManager.v(1500);
            confettiManager.l(new android.view.animation.AccelerateInterpolator(getContext(), null));
            // A tap on the image dismisses the star. A tap elsewhere on this layout only reports
            // onStarClick.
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
            final e.b.a.a.b_2 starPos = new e.b.a.a.b_2(starX - 35, starY + 75, starX + 35, starY + 75);

            confettiManager = new e.b.a.a.a(context, starFactory, starPos, this);
            confettiManager.r(Long.MAX_VALUE);
            confettiManager.s(50f);
            confettiManager.p(0, 0);
            confettiManager.q(100, 100);
            confettiManager.w(0, 40);
            confettiManager.x(250, 50);
            confettiManager.u(0f, 300f);
            confettiManager.v(500);
        }

        // setElevation exists only from API 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            starImage.setElevation(10f);
        }

        addView(starImage);

        // Posted rather than called inline, so it runs on a later main-thread pass after the image
        // has been added.
        CastlApp.postToMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                confettiManager.h();
            }
        }, 0);
    }

    /**
     * Only toString reads starType; init and dismiss go by initialType.
     */
    public void setStarType(final StarType type) {
        starType = type;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s %s %s", direction, starType, super.toString());
    }

    public enum StarType {
        ADSTAR,
        ROCKASTAR,
        SHOOTUPSTAR
    }

    public enum Direction {
        EAST_TO_WEST,
        WEST_TO_EAST,
        SOUTH_TO_NORTH
    }

    /**
     * onDismissStart is called at the start of dismiss, and onDismissed is called 333 ms later
     * from the main thread.
     */
    public interface StarListener {
        void onDismissed();

        void onDismissStart();

        void onStarClick();
    }
}
