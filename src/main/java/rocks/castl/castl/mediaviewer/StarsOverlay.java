/*
 * Draws a star-reaction layer over media: a main star label with totals, a box of eight animated
 * star buttons that slides in and out, a count label per star type, and an ExoPlayer control bar.
 * A tap maps the view to a Star value and goes to the StarClickListener; only when that listener
 * calls back does a copy of the star fly off, and every fifth flight also bursts confetti. A long
 * press on the main star toggles the box between two ConstraintSets cloned from the inflated
 * layout. setCurrencies fills the labels, setPlayer wires the control bar, and the disabled flag
 * makes open, close and setCurrencies do nothing.
 */
package rocks.castl.castl.mediaviewer;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.transition.AutoTransition;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import app.auth.AppLogger;
import app.auth.VoidCallback;
import app.media.CountFormatter;

import com.github.jinatonic.confetti.ConfettiManager;
import com.github.jinatonic.confetti.ConfettiSource;
import com.github.jinatonic.confetti.ConfettoGenerator;
import com.github.jinatonic.confetti.confetto.BitmapConfetto;
import com.github.jinatonic.confetti.confetto.Confetto;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.Random;

import rocks.castl.castl.R;
import rocks.castl.castl.model.api.Currencies;
import rocks.castl.castl.stars.AngryStar;
import rocks.castl.castl.stars.AnimatedStar;
import rocks.castl.castl.stars.BasicStar;
import rocks.castl.castl.stars.CryStar;
import rocks.castl.castl.stars.DevilStar;
import rocks.castl.castl.stars.HappyStar;
import rocks.castl.castl.stars.LoveStar;
import rocks.castl.castl.stars.OhStar;
import rocks.castl.castl.stars.WinkStar;

public class StarsOverlay extends ConstraintLayout {

    private static final String TAG = StarsOverlay.class.getSimpleName();

    /**
     * Tracks whether the animated box is shown; toggle reads it to choose between open and close.
     */
    public enum ContainerState {
        OPEN,
        CLOSED
    }
    /**
     * Each star type holds the id of the TextView that shows its count, which setStarsCount looks
     * up; note that sad uses the cry label and star uses the basic label.
     */
    public enum Star {
        angry(R.id.angry_stars),
        devil(R.id.devil_stars),
        happy(R.id.happy_stars),
        love(R.id.love_stars),
        oh(R.id.oh_stars),
        sad(R.id.cry_stars),
        star(R.id.basic_stars),
        wink(R.id.wink_stars);

        private final int viewId;

        Star(int viewId) {
            this.viewId = viewId;
        }

        public int getViewId() {
            return viewId;
        }
    }

    private ConstraintLayout animatedStarsBox;
    /**
     * Both sets are cloned from the inflated layout in init; the closed one also pins the animated
     * box's top to the parent's bottom so it sits below the overlay.
     */
    private ConstraintSet constraintSetClosed;
    private ConstraintSet constraintSetOpen;
    private ContainerState containerState;
    private ConstraintLayout starsBox;
    private StarClickListener starClickListener;
    private PlayerControlView playerControlView;
    private Handler handler;

    private AnimatedStar devilStar;
    private AnimatedStar loveStar;
    private AnimatedStar winkStar;
    private AnimatedStar happyStar;
    private AnimatedStar basicStar;
    private AnimatedStar ohStar;
    private AnimatedStar cryStar;
    private AnimatedStar angryStar;
    private TextView star;
    /**
     * Kept alongside the margin pushed into both constraint sets by setBottomMargin.
     */
    private int bottomMargin;
    private boolean disabled;
    /**
     * Gates taps and long presses on the stars, and when set the total label also shows the
     * personal count.
     */
    private boolean canGiveStars;

    public StarsOverlay(Context context) {
        super(context);
        ViewGroup.inflate(context, R.layout.view_stars_overlay, this);
        init();
    }

    public StarsOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewGroup.inflate(context, R.layout.view_stars_overlay, this);
        init();
    }

    public StarsOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewGroup.inflate(context, R.layout.view_stars_overlay, this);
        init();
    }

    /**
     * Only play state changes matter here: while playback should run, the control bar is re-shown
     * every second, and when it should not, that repeating update is cancelled.
     */
    private final Player.EventListener playerEventListener = new Player.EventListener() {

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            AppLogger.debug(TAG, "onPlayerStateChanged " + playWhenReady + " " + playbackState);
            if (playWhenReady) {
                // Starts the one-second loop in updatePlayerView, which keeps re-posting itself
                // until removed.
                handler.postDelayed(updatePlayerView, 1000);
            } else {
                // removeCallbacks drops every pending post of this Runnable, which ends the loop.
                handler.removeCallbacks(updatePlayerView);
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onSeekProcessed() {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }
    };

    /**
     * Held as one Runnable instance so that postDelayed and removeCallbacks refer to the same
     * object; a fresh method reference on each call would never be matched and removed.
     */
    private final Runnable updatePlayerView = this::runPlayerViewUpdate;

    public class ClickListener implements OnClickListener {

        private ClickListener() {
        }

        @Override
        public void onClick(final View v) {

            // Without permission to give stars, or without a listener, the tap is ignored and no
            // animation runs.
            if (!canGiveStars) return;

            if (starClickListener == null) return;


            Star star;
            // The main star label and the basic star button have no case of their own and fall to
            // the default, Star.star.
            switch (v.getId()) {
                case R.id.angry_star:
                    star = Star.angry;
                    break;
                case R.id.cry_star:
                    star = Star.sad;
                    break;
                case R.id.devil_star:
                    star = Star.devil;
                    break;
                case R.id.happy_star:
                    star = Star.happy;
                    break;
                case R.id.love_star:
                    star = Star.love;
                    break;
                case R.id.oh_star:
                    star = Star.oh;
                    break;
                case R.id.wink_star:
                    star = Star.wink;
                    break;
                default:
                    star = Star.star;
            }


            // The fly animation runs only when the listener invokes the callback, so a give that
            // the listener does not confirm shows nothing.
            starClickListener.onStarClicked(star, new VoidCallback() {
                @Override
                public void callback() {
                    fly(v);
                }
            });
        }
    }

    /**
     * Called on every visibility change of the control bar: with no player attached it is hidden,
     * and with one it is shown again.
     */
    private void togglePlayPause(int visibility) {
        if (playerControlView.getPlayer() == null) {
            playerControlView.hide();
        } else {
            playerControlView.show();
        }
    }

    private void runPlayerViewUpdate() {
        updatePlayerView();
    }

    /**
     * Counts fly animations; fly resets it to zero each time it reaches five and fires a confetti
     * burst.
     */
    private int starCount = 0;

    private void explode(View v) {

        // Each particle is the same bitmap scaled to 42 by 42 pixels.
        Bitmap star = BitmapFactory.decodeResource(getResources(), R.drawable.shooting_star_particle_yellow);
        Bitmap paricle = Bitmap.createScaledBitmap(star, 42, 42, true);

        // set starting point

        int x;
        int y;

        // For the main label the origin is its position plus half of the left icon's right edge
        // and the icon padding, and the same offset is used for y; for a button it is the button's
        // centre inside the animated box, shifted by the box's position and half of the paddings.
        if (v.getId() == R.id.star) {
            TextView pct = (TextView) findViewById(R.id.star);
            x = (int) pct.getX() + (pct.getCompoundDrawables()[0].getBounds().right + pct.getCompoundDrawablePadding()) / 2;
            y = (int) pct.getY() + (pct.getCompoundDrawables()[0].getBounds().right + pct.getCompoundDrawablePadding()) / 2;
        } else {
            x = (int)animatedStarsBox.getX() + (int)(v.getX() + (v.getWidth() / 2)) - animatedStarsBox.getPaddingLeft()/2 - v.getPaddingLeft()/2;
            y = (int)animatedStarsBox.getY() + (int)(v.getY() + (v.getHeight() / 2)) - animatedStarsBox.getPaddingTop()/2;
        }
        ConfettiSource emitter = new ConfettiSource(x, y);
        ConfettoGenerator generator = new ConfettoGenerator() {
            @Override
            public Confetto generateConfetto(Random random) {
                return new BitmapConfetto(paricle);
            }
        };

        ConfettiManager confettiManager = new ConfettiManager(getContext(), generator, emitter, this);
        // All 100 particles are emitted at once; with zero emission duration and rate no more
        // follow.
        confettiManager.setNumInitialCount(100);
        confettiManager.setEmissionDuration(0L);
        confettiManager.setEmissionRate(0.0F);
        // Each pair is a mean of zero and a random spread, so particles scatter in every
        // direction, and each lives 500 ms.
        confettiManager.setAccelerationX(0.0F, 300.0F);
        confettiManager.setAccelerationY(0.0F, 300.0F);
        confettiManager.setVelocityX(0.0F, 200.0F);
        confettiManager.setVelocityY(0.0F, 200.0F);
        confettiManager.setRotationalVelocity(0.0F, 300.0F);
        confettiManager.setTTL(500L);
        confettiManager.animate();
    }

    /**
     * Builds a temporary 32dp ImageView copy of the tapped star, animates it drifting off while
     * spinning and fading, and removes it when done.
     */
    private void fly(View v) {
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, this.getResources().getDisplayMetrics());
        final ImageView star = new ImageView(this.getContext());
        star.setId(View.generateViewId());
        // Adding the view first gives it layout params from this ConstraintLayout, which are then
        // resized.
        addView(star);
        ViewGroup.LayoutParams layoutParams = star.getLayoutParams();
        layoutParams.width = size;
        layoutParams.height = size;
        star.setLayoutParams(layoutParams);


        if (v.getId() == R.id.star) {
            TextView pct = (TextView) v;
            // The main label flies the basic star's icon from the label's own position.
            Drawable draw = basicStar.getIcon();
            draw.setBounds(0, 0, 10, 10);
            star.setImageDrawable(draw);
            star.setX(pct.getX());
            star.setY(pct.getY());

        } else {
            ImageView clicked = (ImageView) v;
            // Button images are set to AnimatedStar drawables in init, so this cast holds for
            // every star button; the copy starts at the button's place converted from box to
            // overlay coordinates.
            AnimatedStar animatedStar = (AnimatedStar) clicked.getDrawable();
            star.setImageDrawable(animatedStar.getIcon());
            star.setX(animatedStarsBox.getX()+clicked.getX());
            star.setY(animatedStarsBox.getY()+clicked.getY());
        }

        starCount++;
        if (starCount == 5) {
            this.explode(v);
            starCount = 0;
        }

        Random random = new Random();
        int deltax;
        int deltay;

        // Main label: both offsets are 50 to 349 px. Buttons: dx is 150 to 349 px and dy is -100
        // to 299 px, so some stars dip downward.
        if (v.getId() == R.id.star) {
            deltay = random.nextInt(300) + 50;
            deltax = random.nextInt(300) + 50;
        }
        else {
            deltay = random.nextInt(400) - 100;
            deltax = random.nextInt(200) + 150;
        }
        // Spin is between -360 and 359 degrees over the whole flight.
        final int rot = random.nextInt(720) - 360;

        final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);


// Duration of one animation cycle in ms
        animator.setDuration(3000);
        // The deceleration factor of 2 makes the star move fast at first and slow toward the end.
        animator.setInterpolator(new DecelerateInterpolator(2));
        final float x = star.getX();
        final float y = star.getY();
        final int dx = deltax;
        final int dy = deltay;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (Float) animation.getAnimatedValue();
                star.setTranslationX(x + (float) dx * v);
                // dy is negated because screen y grows downward, so a positive dy moves the star
                // up.
                star.setTranslationY(y + (float) -dy * v);
                // Fading by the cube keeps the star mostly visible until late: at v = 0.5 alpha is
                // 0.875, at v = 0.9 it is about 0.27.
                star.setAlpha(1 - v * v * v);
                star.setRotation(rot * v);
            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing the view here stops flown stars from piling up as children of the
                // overlay.
                removeView(star);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();


    }

    private void init() {
        // The handler is bound to the Looper of the thread that constructs the view, and the
        // player update loop runs on it.
        handler = new Handler();
        animatedStarsBox = (ConstraintLayout) findViewById(R.id.animated_stars_box);
        starsBox = (ConstraintLayout) findViewById(R.id.stars_box);

        playerControlView = (PlayerControlView) findViewById(R.id.player_control_view);
        playerControlView.addVisibilityListener(visibility -> togglePlayPause(visibility));
        // Fast forward and rewind each step by one second.
        playerControlView.setFastForwardIncrementMs(1000);
        playerControlView.setRewindIncrementMs(1000);
        View playpause = playerControlView.getChildAt(0);
        playpause.setBackground(null);

        constraintSetClosed = new ConstraintSet();
        constraintSetOpen = new ConstraintSet();
        // Both sets are cloned after inflation so they capture the full layout, then the closed
        // one is changed and applied at once, so the overlay always starts closed with the box
        // invisible.
        constraintSetOpen.clone(this);
        constraintSetClosed.clone(this);
        constraintSetClosed.connect(
                R.id.animated_stars_box, ConstraintSet.TOP,
                ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM,
                0
        );
        constraintSetClosed.clear(R.id.animated_stars_box, ConstraintSet.INVISIBLE);
        constraintSetClosed.applyTo(this);
        animatedStarsBox.setVisibility(View.INVISIBLE);
        containerState = ContainerState.CLOSED;

        final ClickListener starListener = new ClickListener();
        star = (TextView) findViewById(R.id.star);
        star.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press so it does not also trigger the click on
                // the main star.
                if (!canGiveStars) return true;
                toggle();
                return true;
            }
        });
        // One drawable per star type; the same instances are started and stopped by open and close
        // and supply icons to fly and to the count labels.
        devilStar = new DevilStar(getContext());
        loveStar = new LoveStar(getContext());
        winkStar = new WinkStar(getContext());
        happyStar = new HappyStar(getContext());
        basicStar = new BasicStar(getContext());
        ohStar = new OhStar(getContext());
        cryStar = new CryStar(getContext());
        angryStar = new AngryStar(getContext());

        ImageView devilStarView = (ImageView) findViewById(R.id.devil_star);
        ImageView loveStarView = (ImageView) findViewById(R.id.love_star);
        ImageView winkStarView = (ImageView) findViewById(R.id.wink_star);
        ImageView happyStarView = (ImageView) findViewById(R.id.happy_star);
        ImageView basicStarView = (ImageView) findViewById(R.id.basic_star);
        ImageView ohStarView = (ImageView) findViewById(R.id.oh_star);
        ImageView cryStarView = (ImageView) findViewById(R.id.cry_star);
        ImageView angryStarView = (ImageView) findViewById(R.id.angry_star);

        devilStarView.setImageDrawable(devilStar);
        loveStarView.setImageDrawable(loveStar);
        winkStarView.setImageDrawable(winkStar);
        happyStarView.setImageDrawable(happyStar);
        basicStarView.setImageDrawable(basicStar);
        ohStarView.setImageDrawable(ohStar);
        cryStarView.setImageDrawable(cryStar);
        angryStarView.setImageDrawable(angryStar);

        // All buttons share one ClickListener, which tells them apart by view id.
        devilStarView.setOnClickListener(starListener);
        loveStarView.setOnClickListener(starListener);
        winkStarView.setOnClickListener(starListener);
        happyStarView.setOnClickListener(starListener);
        basicStarView.setOnClickListener(starListener);
        ohStarView.setOnClickListener(starListener);
        cryStarView.setOnClickListener(starListener);
        angryStarView.setOnClickListener(starListener);
        // The main label uses the same listener and resolves to Star.star.
        star.setOnClickListener(starListener);

        // Not clickable, so taps on empty parts of the overlay are not consumed by it.
        this.setClickable(false);
    }

    /**
     * Sizes the label's icon and text from one dp value: at 24dp on a density of 3 the icon is 72
     * px, the padding 12 px and the text 16sp.
     */
    private void initStarsAmountView(TextView starsAmountView, int dpSize) {
        if (this.getResources() == null) return;
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpSize, this.getResources().getDisplayMetrics());

        int starId = starsAmountView.getId();
        Drawable draw;
        switch (starId) {
            case R.id.angry_stars:
                // newDrawable gives each label its own drawable, so setting bounds here does not
                // resize the icon shared with the buttons and fly.
                draw = angryStar.getIcon().getConstantState().newDrawable();
                break;
            case R.id.cry_stars:
                draw = cryStar.getIcon().getConstantState().newDrawable();
                break;
            case R.id.devil_stars:
                draw = devilStar.getIcon().getConstantState().newDrawable();
                break;
            case R.id.happy_stars:
                draw = happyStar.getIcon().getConstantState().newDrawable();
                break;
            case R.id.love_stars:
                draw = loveStar.getIcon().getConstantState().newDrawable();
                break;
            case R.id.oh_stars:
                draw = ohStar.getIcon().getConstantState().newDrawable();
                break;

            case R.id.wink_stars:
                draw = winkStar.getIcon().getConstantState().newDrawable();
                break;
            case R.id.basic_stars:
            default:
                draw = basicStar.getIcon().getConstantState().newDrawable();
                break;
        }
        draw.setBounds(0, 0, size, size);
        starsAmountView.setCompoundDrawablePadding(size / 6);
        starsAmountView.setCompoundDrawables(draw, null, null, null);
        starsAmountView.setTextSize(dpSize * 2 / 3.f);

    }

    private void setStarsCount(Star star, long amount, int starSize) {

        final TextView starsView = (TextView) findViewById(star.getViewId());

        // Zero or negative counts hide the label with GONE, so it takes no space; the icon is
        // rebuilt each time a count is shown.
        if (amount > 0) {
            initStarsAmountView(starsView, starSize);
            starsView.setVisibility(View.VISIBLE);
            starsView.setText(CountFormatter.formatCount(amount));
        } else {
            starsView.setVisibility(View.GONE);
        }
    }

    /**
     * Re-shows the control bar, then schedules itself again a second later; it repeats until
     * setPlayer or a paused state removes it.
     */
    private void updatePlayerView() {
        AppLogger.debug(TAG, "updatePlayerView " + this);
        playerControlView.show();
        handler.postDelayed(updatePlayerView, 1000);
    }

    public void close() {
        if (this.disabled) {
            return;
        }
        // Closing uses an accelerating curve over 750 ms across the whole overlay.
        Transition transition = new AutoTransition()
                .setInterpolator(new AccelerateInterpolator(5F))
                .setOrdering(TransitionSet.ORDERING_TOGETHER)
                .setDuration(750)

                ;
        TransitionManager.beginDelayedTransition(this, transition);
        // applyTo also applies the visibility stored in the set, so the stars box's current
        // visibility is copied in first to keep it from being reset.
        constraintSetClosed.setVisibility(R.id.stars_box, starsBox.getVisibility());
        constraintSetClosed.applyTo(this);
        animatedStarsBox.setVisibility(View.INVISIBLE);
        containerState = ContainerState.CLOSED;

        // Stops the eight star animations while the box is hidden.
        devilStar.stop();
        loveStar.stop();
        winkStar.stop();
        happyStar.stop();
        basicStar.stop();
        ohStar.stop();
        cryStar.stop();
        angryStar.stop();
    }

    public ContainerState getContainerState() {
        return containerState;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void open() {
        if (this.disabled) {
            return;
        }
        Transition transition = new AutoTransition()
                .setInterpolator(new DecelerateInterpolator(3F))
                .setOrdering(TransitionSet.ORDERING_TOGETHER)
                .setDuration(750)

                ;
        // Opening animates only within the animated box, with a decelerating curve over 750 ms.
        TransitionManager.beginDelayedTransition(animatedStarsBox, transition);
        // Same visibility copy as in close, for the same reason.
        constraintSetOpen.setVisibility(R.id.stars_box, starsBox.getVisibility());
        constraintSetOpen.applyTo(this);
        animatedStarsBox.setVisibility(View.VISIBLE);
        containerState = ContainerState.OPEN;
        devilStar.start();
        loveStar.start();
        winkStar.start();
        happyStar.start();
        basicStar.start();
        ohStar.start();
        cryStar.start();
        angryStar.start();
    }

    /**
     * Sets the main star's bottom margin on the live layout and on both sets, since each applyTo
     * would otherwise restore the margin cloned at init.
     */
    public void setBottomMargin(int bottomMargin) {
        this.bottomMargin = bottomMargin;

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) findViewById(R.id.star).getLayoutParams();
        lp.setMargins(0, 0, 0, bottomMargin);
        findViewById(R.id.star).setLayoutParams(lp);

        constraintSetClosed.setMargin(R.id.star, ConstraintSet.BOTTOM, bottomMargin);
        constraintSetOpen.setMargin(R.id.star, ConstraintSet.BOTTOM, bottomMargin);

    }

    /**
     * Swaps the main label's 24dp icon; the label's text only reflects the new flag on the next
     * setCurrencies call.
     */
    public void setCanGiveStars(boolean canGiveStars) {
        this.canGiveStars = canGiveStars;
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, this.getResources().getDisplayMetrics());

        TextView starView = (TextView) findViewById(R.id.star);
        Drawable draw;
        if (!canGiveStars) {
            draw = basicStar.getIcon();
        } else {
            draw = this.getResources().getDrawable(R.drawable.ic_drawer_star);
        }
        draw.setBounds(0, 0, iconSize, iconSize);
        starView.setCompoundDrawables(draw, null, null, null);
    }

    /**
     * Updates the labels without the notify option.
     */
    public void setCurrencies(Currencies currencies) {
        this.setCurrencies(currencies, false);
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        // The overlay is GONE while disabled and VISIBLE otherwise.
        setVisibility(disabled ? GONE : VISIBLE);
    }

    /**
     * Ends the update loop, then detaches the old player, whose listener is removed and playback
     * paused, before attaching the new one.
     */
    public void setPlayer(SimpleExoPlayer player) {
        AppLogger.debug(TAG, "setPlayer " + player);

        handler.removeCallbacks(updatePlayerView);
        if (playerControlView.getPlayer() != null) {
            playerControlView.getPlayer().removeListener(playerEventListener);
            playerControlView.getPlayer().setPlayWhenReady(false);
        }

        playerControlView.setPlayer(player);
        // A null player hides the control bar; otherwise it is shown and the listener is attached
        // so play state drives the update loop.
        if (player == null) {
            playerControlView.hide();
        } else {
            playerControlView.show();
            playerControlView.getPlayer().addListener(playerEventListener);
        }
    }

    public void setStarClickListener(StarClickListener starClickListener) {
        this.starClickListener = starClickListener;
    }

    /**
     * containerState is set in init, so any state other than CLOSED means OPEN and leads to close.
     */
    public void toggle() {
        if (ContainerState.CLOSED.equals(containerState)) {
            open();
        } else {
            close();
        }
    }

    public void setCurrencies(Currencies currencies, boolean notify) {
        if (this.disabled) {
            return;
        }

        AppLogger.debug(TAG, "currencies " + currencies);
        if (currencies != null) {
            // The total is shown, plus the personal count in brackets when stars can be given:
            // totals of 120 and 5 give "120 (5)". A null currencies leaves the text unchanged.
            String count = currencies.getStarCount() + (canGiveStars ? " (" + currencies.getStarCountPersonal() + ")" : "");
            star.setText(count);
        }


        Transition transition = new AutoTransition()
                .setOrdering(TransitionSet.ORDERING_TOGETHER)
                ;
        TransitionManager.beginDelayedTransition(this, transition);


        // Icons shrink as more types have counts: 4 non-zero types keep 24dp, 5 or 6 use 20dp, 7
        // or 8 use 16dp.
        int starSize = 24;
        if (currencies != null && currencies.getStars() != null) {

            if (currencies.getStars().getCountNonZero() > 4) {
                starSize = 20;
            }

            if (currencies.getStars().getCountNonZero() > 6) {
                starSize = 16;
            }
            TransitionManager.beginDelayedTransition(this);
            // Each type is shown with its count or hidden when that count is zero.
            setStarsCount(Star.angry, currencies.getStars().getAngry(), starSize);
            setStarsCount(Star.devil, currencies.getStars().getDevil(), starSize);
            setStarsCount(Star.happy, currencies.getStars().getHappy(), starSize);
            setStarsCount(Star.love, currencies.getStars().getLove(), starSize);
            setStarsCount(Star.oh, currencies.getStars().getOh(), starSize);
            setStarsCount(Star.sad, currencies.getStars().getSad(), starSize);
            setStarsCount(Star.star, currencies.getStars().getStar(), starSize);
            setStarsCount(Star.wink, currencies.getStars().getWink(), starSize);


        } else {

            // With no currencies or no star breakdown every count label is hidden.
            setStarsCount(Star.angry, 0, 24);
            setStarsCount(Star.devil, 0, 24);
            setStarsCount(Star.happy, 0, 24);
            setStarsCount(Star.love, 0, 24);
            setStarsCount(Star.oh, 0, 24);
            setStarsCount(Star.sad, 0, 24);
            setStarsCount(Star.star, 0, 24);
            setStarsCount(Star.wink, 0, 24);


        }

    }
}
