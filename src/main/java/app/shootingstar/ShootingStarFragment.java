/*
 * Shows a tap-triggered "shooting star" that flies across the fragment's own view, which is its
 * container, and reports catches. Taps arrive through onStarClicked, which gates them on a click
 * threshold, on whether a star is already showing, on a pending request and on which screen is
 * visible. It then asks the server for an ad star or a meteor through requestAdStar or
 * requestRockastar. After a random delay, spawnStar adds one StarView and drives it with a
 * ValueAnimator. The star ends through removeStar, either when the flight ends, when it randomly
 * dies, or after the user catches it, which plays sounds, updates the profile star count and may
 * show dialogs. The fields animator, removing, requesting and preferAdStar are shared state
 * between these paths.
 */
package app.shootingstar;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.Random;

import app.auth.AppLogger;
import app.main.MediaPickerFragment;
import app.profile.view.ProfileViewModel;
import app.media.ClickCounter;
import app.media.MediaPlayerFactory;

import rocks.castl.castl.CastlApp;
import rocks.castl.castl.R;
import rocks.castl.castl.model.api.Meteor;
import rocks.castl.castl.model.api.MeteorData;
import rocks.castl.castl.model.config.ReadyConfig;
import rocks.castl.castl.restclient.CastlCallback;
import rocks.castl.castl.restclient.CastlRestClient;
import rocks.castl.castl.restclient.requests.MeteorDataRequest;
import rocks.castl.castl.restclient.response.MeteorDataResponse;

public class ShootingStarFragment extends MediaPickerFragment {
    public static final String TAG = ShootingStarFragment.class.getSimpleName();
    /**
     * Ad star values are picked uniformly from this array, and the tutorial star always takes the
     * last entry, 10.
     */
    public static final int[] STAR_COUNTS = new int[] {1, 3, 5, 7, 10};
    /**
     * isStarAllowed only permits a star while some visible fragment carries one of these tags.
     */
    public static final ArrayList<String> FRAGMENT_TAGS = new ArrayList<String>() {
        {
            add("PROFILE_FRAGMENT");
            add("STAGE_FRAGMENT");
            add("STARGATE_FRAGMENT");
            add("CHALLENGES_FRAGMENT");
            add("CHAT_FRAGMENT");
        }
    };
    /**
     * Counts taps since the last reset; it is reset to 0 on spawn, on the daily limit and during
     * the early-run wait.
     */
    public int clickCount;
    /**
     * Set in spawnStar and ended and cleared in removeStar's fade-out callback, so only one flight
     * animator is live at a time.
     */
    public ValueAnimator animator;
    /**
     * Blocks re-entrant removeStar calls while the exit fade-out is still running, for example
     * when the flight end and a dismiss both fire.
     */
    public boolean removing;
    /**
     * True between a successful server answer and the delayed spawn, so taps during that 10–30 s
     * wait start no second request.
     */
    public boolean requesting;
    /**
     * Keeps the first star an ad star, which the onStarClicked random choice skips while true; any
     * dismiss, removal or tutorial clears it.
     */
    public boolean preferAdStar = true; // first star always adstar
    /**
     * Holds only the most recently created player; earlier ones are released by their own
     * completion listeners.
     */
    public MediaPlayer sound;
    public PopupWindow tutorialPopup;

    static {
        // Enables debug output for this class's tag once per class load.
        AppLogger.enableTag(TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_shootingstar, null);

        // The listener returns false, so touches still fall through to the view's default
        // handling, which showTutorial makes absorbing by setting it clickable.
        fragmentView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        return fragmentView;
    }

    @Override
    public void init() {

    }

    @Override
    public void ready(ReadyConfig config) {

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Does nothing if a star is already present, so at most one StarView is a child of the
     * container. For non-ad types, meteor supplies the star count and must be non-null.
     */
    public void spawnStar(final boolean tutorial, final StarView.StarType starType, final Meteor meteor) {

        if (hasStar()) {
            return;
        }

        final ViewGroup starContainer = (ViewGroup) fragmentView;
        // Seeding with the current time makes each spawn's scale, height, direction and death
        // differ.
        final Random r = new Random(System.currentTimeMillis());
        animator = ValueAnimator.ofFloat(0, 1f);
        // random size/scale
        final float scale = r.nextFloat() + 0.75f;
        final int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150f, getResources().getDisplayMetrics());
        // random translate Y
        final int translateY = starContainer.getHeight() - r.nextInt(200) - 720 - bottomMargin;
        // Roughly one in five non-tutorial stars vanish halfway through the flight; tutorial stars
        // never do.
        final boolean willDie = !tutorial && r.nextFloat() <= 0.2;
        // random star count, the tutorial star always has the highest
        final int starCount = tutorial ? STAR_COUNTS[STAR_COUNTS.length - 1] : STAR_COUNTS[r.nextInt(STAR_COUNTS.length)];
        // random direction
        final StarView.Direction direction = r.nextBoolean() ? StarView.Direction.EAST_TO_WEST : StarView.Direction.WEST_TO_EAST;
        // Ad stars show the random starCount, while other types show the meteor's own count. Note
        // that the scale is passed negated.
        final StarView star = new StarView(getActivity(), -scale, StarView.StarType.ADSTAR.equals(starType) ? starCount : (int) meteor.getStarCount(), direction, starType, new StarView.StarListener() {
            @Override
            public void onStarClick() {
                // Plays a fresh error sound on every tap of the star; each player releases itself
                // when it finishes.
                sound = MediaPlayer.create(getActivity(), R.raw.shooting_star_error);
                sound.setOnCompletionListener(MediaPlayer::release);
                sound.start();
            }

            @Override
            public void onDismissStart() {
                // Catching starts: this blocks future forced ad stars and removes any tutorial
                // overlay before the sound and the server report.
                preferAdStar = false;
                clearTutorial();

                int soundResourceId = -1;
                // The sound is chosen by type and count. Ad stars default to the 1-star sound and
                // switch for 3, 5, 7 or 10. Rockastars get the catch sound, and any other type
                // leaves -1.
                if (StarView.StarType.ADSTAR.equals(starType)) {
                    soundResourceId = R.raw.shooting_star_1;
                    if(starCount == 3) {
                        soundResourceId = R.raw.shooting_star_3;
                    } else if(starCount == 5) {
                        soundResourceId = R.raw.shooting_star_5;
                    } else if(starCount == 7) {
                        soundResourceId = R.raw.shooting_star_7;
                    } else if(starCount == 10) {
                        soundResourceId = R.raw.shooting_star_10;
                    }
                } else if (StarView.StarType.ROCKASTAR.equals(starType)) {
                    soundResourceId = R.raw.catch_shootingstar;
                }

                sound = MediaPlayerFactory.createPlayer(getActivity(), soundResourceId);
                // The factory may return null, for example for -1. Playback starts from the
                // prepared callback rather than here.
                if (sound != null) {
                    sound.setOnPreparedListener(MediaPlayer::start);
                    sound.setOnCompletionListener(MediaPlayer::release);
                }

                // Only ad star catches are reported with their count. The returned personal total
                // replaces the activity-scoped profile star count.
                if (StarView.StarType.ADSTAR.equals(starType)) {
                    final MeteorDataRequest meteorDataRequest = new MeteorDataRequest();
                    meteorDataRequest.setStars(starCount);
                    CastlRestClient.getInstance().setStargateMeteorData(meteorDataRequest, new CastlCallback<MeteorDataResponse>() {
                        @Override
                        public void onResult(final MeteorDataResponse meteorDataResponse) {

                            // The reply can arrive after the fragment is detached, and
                            // requireActivity would then throw.
                            if (getActivity() == null) {
                                return;
                            }
                            final ViewModelProvider vmProvider = new ViewModelProvider(requireActivity());
                            final ProfileViewModel vm = vmProvider.get(ProfileViewModel.class);
                            vm.getStarCount().setValue((long) meteorDataResponse.getStarCountPersonalTotal());
                        }
                    });
                }
            }

            @Override
            public void onDismissed() {
                AppLogger.debug(TAG, "onStarExplodingEnd remove");
                // Fades out and removes the caught star. The follow-up dialogs wait 500 ms so they
                // appear after the removal has begun.
                removeStar(true);

                if (tutorial) {
                    fragmentView.postDelayed(() -> showCatch(), 500);
                }

                if (StarView.StarType.ROCKASTAR.equals(starType)) {
                    fragmentView.postDelayed(() -> showRockastar(meteor), 500);
                }
            }

            private void showRockastar(final Meteor meteor) {
                showRockastarDialog(meteor);
            }

            private void showCatch() {
                showCatchSuccessDialog();
            }
        });
        star.setStarType(starType);
        // A fixed 720 x 720 px box. The 720 offsets in translateY and the position math assume
        // this size.
        star.setLayoutParams(new LinearLayout.LayoutParams(720, 720));
        starContainer.addView(star);
        star.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.enter_fade_in));
        // Records this spawn through ClickCounter.
        ClickCounter.recordClick();

        // set start x
        star.setTranslationX(fragmentView.getWidth() - star.getWidth());
        // set duration
        animator.setInterpolator(new LinearInterpolator());
        // Each flight lasts 5 s, linear, with progress running from 0 to 1.
        animator.setDuration(5000);
        AppLogger.debug(TAG, "will die " + willDie);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Makes sure the end-of-flight or will-die removal runs only once per star.
            boolean done = false;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                // fragment has been detached
                if (getActivity() == null) {
                    // Stops all further updates once the fragment has lost its activity, since the
                    // math below needs fragmentView and resources.
                    animator.removeAllUpdateListeners();
                    animator.pause();
                    return;
                }

                // Reaching exactly 1 means the flight ended uncaught; the star is removed and
                // position updates stop.
                if (!done && ((float) animation.getAnimatedValue()) == 1) {
                    AppLogger.debug(TAG, "onAnimationUpdate value 1");
                    removeStar(true);
                    done = true;
                    return;
                } else if (!done && willDie && ((float) animation.getAnimatedValue()) > 0.5) {
                    AppLogger.debug(TAG, "onAnimationUpdate will die");
                    removeStar(true);

                    sound = MediaPlayer.create(getActivity(), R.raw.shooting_star_cancel);
                    sound.setOnCompletionListener(MediaPlayer::release);
                    sound.start();
                    done = true;
                }

                int x, y;
                if (direction == StarView.Direction.EAST_TO_WEST) {
                    // East to west runs from x = W - w/2 at 0 to -w at 1. With W=1080 and w=720:
                    // (1080+360)*1 - 720 = 720, then -720.
                    x = (int) ((fragmentView.getWidth() + star.getWidth() / 2) * (1f - (float) animation.getAnimatedValue()) - star.getWidth());
                } else {
                    // West to east runs from -w/2 to W. With the same sizes: 1440*0 - 360 = -360
                    // at the start and 1440 - 360 = 1080 at the end.
                    x = (int) ((fragmentView.getWidth() + star.getWidth() / 2) * (float) animation.getAnimatedValue()) - star.getWidth() / 2;
                }
                // The star rises as progress grows. With W=1080, h=720 and scale 1: y = 360 +
                // translateY at 0 and -720 + translateY at 1.
                y = (int) ((fragmentView.getWidth() * (float) animation.getAnimatedValue() - star.getHeight() / 2) * -scale) + translateY;

                star.setTranslationX(x);
                star.setTranslationY(y);

                // The tutorial star freezes once its centre crosses the horizontal middle of the
                // view, then points the user at it.
                if (tutorial) {
                    // cancel half way for tutorial
                    if (direction == StarView.Direction.EAST_TO_WEST
                        && x + star.getWidth() / 2 < fragmentView.getWidth() / 2) {
                        animator.cancel();
                        // This skips the hint if the user already caught the star before it
                        // reached the middle.
                        if (!star.dismissed) {
                            showTutorial(star);
                        }
                    } else if (direction == StarView.Direction.WEST_TO_EAST
                        && x + star.getWidth() / 2 > fragmentView.getWidth() / 2) {
                        animator.cancel();
                        if (!star.dismissed) {
                            showTutorial(star);
                        }
                    }
                }

            }
        });

        // start animation
        animator.start();

    }

    /**
     * Undoes showTutorial. It lets touches pass again, removes the dim background and dismisses
     * the popup once; it is safe to call when no tutorial is showing.
     */
    public final void clearTutorial() {
        fragmentView.setClickable(false);
        fragmentView.setFocusable(false);
        fragmentView.setBackground(null);
        if (tutorialPopup != null) {
            tutorialPopup.dismiss();
            tutorialPopup = null;
        }
    }


    /**
     * Called on user taps. A star can only start on the fifth counted tap or later, and only with
     * no star on screen and no spawn pending.
     */
    public void onStarClicked() {
        if (hasStar()) {
            return;
        }

        if (isRequesting()) {
            return;
        }

        // ignore the first 4 clicks
        clickCount++;
        // The first four taps only count, for example taps 1–4 return here and tap 5 continues.
        if (clickCount < 5) {
            return;
        }

        AppLogger.debug(TAG, "clicks " + clickCount);

        if (!isStarAllowed()) {
            return;
        }

        // Ad stars are chosen while preferAdStar holds; afterwards each request is a coin flip
        // between ad star and rockastar.
        StarView.StarType requestType = StarView.StarType.ADSTAR;
        // after the first star, 50% chance of rockastars
        if (!preferAdStar && new Random().nextFloat() <= 0.5) {
            requestType = StarView.StarType.ROCKASTAR;
        }

        // The spawn delay is a uniform 10 000–29 999 ms, passed through to the delayed spawn.
        final int postRunnableDelay = new Random().nextInt(20000) + 10000;

        if (StarView.StarType.ADSTAR.equals(requestType)) {
            requestAdStar(postRunnableDelay, false);
        } else {
            requestRockastar(postRunnableDelay, false);
        }
    }

    /**
     * Any child of the container counts as a star, since spawnStar adds nothing else there.
     */
    public final boolean hasStar() {
        return ((ViewGroup) fragmentView).getChildCount() > 0;
    }

    public boolean isStarAllowed() {

        if (getActivity() == null) {
            return false;
        }

        // This scans all fragments of the activity's support manager and accepts the first one
        // that is a MediaPickerFragment, added, not hidden and tagged with an allowed tag.
        for (Fragment fragment : getActivity().getSupportFragmentManager().getFragments()) {
            AppLogger.debug(TAG, "search fragments " + fragment);
            if (fragment instanceof MediaPickerFragment
                && fragment.isAdded()
                && !fragment.isHidden()
                && FRAGMENT_TAGS.contains(fragment.getTag())) {
                    AppLogger.debug(TAG, "star allowed");
                    return true;
            }
        }
        AppLogger.debug(TAG, "star not allowed");
        return false;
    }

    public boolean isRequesting() {
        return requesting;
    }

    /**
     * If animate is true and the fragment is attached, the view is removed only after the
     * fade-out, and removing stays true until then. Otherwise removal is immediate.
     */
    public void removeStar(final boolean animate) {
        if (!hasStar()) {
            return;
        }
        if (removing) {
            return;
        }

        removing = true;
        preferAdStar = false;
        final ViewGroup container = (ViewGroup) fragmentView;

        try {
            // The child is cast to StarView; a foreign child ends in the catch, which only clears
            // the flag.
            final StarView star = (StarView) container.getChildAt(0);

            if (animate && getActivity() != null) {
                final Animation exitAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.exit_fade_out);
                exitAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // no-op
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // no-op
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        AppLogger.debug(TAG, "removeStar " + animate +  ",  star removed " + star.toString());
                        if (animator != null) {
                            // Ending the animator jumps it to its final value. animator is nulled
                            // here, so a new spawn gets a fresh one.
                            animator.end();
                        }
                        animator = null;
                        container.removeAllViews();
                        ShootingStarFragment.this.removing = false;
                    }
                });
                star.startAnimation(exitAnimation);
            } else {
                container.removeAllViews();
                removing = false;
            }
        } catch (ClassCastException cce) {
            removing = false;
        }
    }

    /**
     * Fetches today's ad star data. A null reply is ignored, and the daily limit or the first-run
     * wait resets the click count instead of spawning.
     */
    public final void requestAdStar(final int postRunnableDelay, final boolean isFallback) {
        AppLogger.debug(TAG, "REQUEST AD STAR");

        CastlRestClient.getInstance().getStargateMeteorData(new CastlCallback<MeteorData>() {
            @Override
            public void onResult(final MeteorData data) {
                if (data == null) {
                    return;
                }

                AppLogger.debug(TAG, "isDailyLimitExceeded? " + data.isDailyLimitExceeded() + " " + data.getCatchedToday());

                if (data.isDailyLimitExceeded()) {
                    clickCount = 0;
                    return;
                }


                // Seconds since CastlApp.startTime; a user who has never caught a star must wait
                // 120 s of app runtime.
                long runningTime = (System.currentTimeMillis() - CastlApp.startTime) / 1000;
                // not catched before and only running for less than 2 minute, don't spawn star
                if (!data.isCatchedBefore() && runningTime < 120) {
                    AppLogger.debug(TAG, "first star and app running " + runningTime + " seconds. wait 120");
                    clickCount = 0;
                } else if (data != null && !data.isDailyLimitExceeded()) {
                    requesting = true;
                    // Before spawning, the delayed task re-checks isStarAllowed, because the
                    // visible screen may have changed during the delay. The star is a tutorial
                    // when none was caught before.
                    CastlApp.postToMainThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requesting = false;
                            if (isStarAllowed()) {
                                clickCount = 0;
                                spawnStar(!data.isCatchedBefore(), StarView.StarType.ADSTAR, null);
                            }
                        }
                    }, postRunnableDelay);
                } else if (!isFallback) {
                    requestRockastar(postRunnableDelay, true);
                }
            }
        });
    }


    /**
     * Fetches a meteor and spawns it as a rockastar after the delay. If no meteor comes back on a
     * first attempt, it tries an ad star once with isFallback set, so the two methods cannot loop.
     */
    public final void requestRockastar(final int postRunnableDelay, final boolean isFallback) {
        CastlRestClient.getInstance().fetchMeteor(new CastlCallback<Meteor>() {
            @Override
            public void onResult(final Meteor meteor) {
                if (meteor != null) {
                    requesting = true;
                    CastlApp.postToMainThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requesting = false;
                            if (isStarAllowed()) {
                                clickCount = 0;
                                spawnStar(false, StarView.StarType.ROCKASTAR, meteor);
                            }
                        }
                    }, postRunnableDelay);
                } else if (!isFallback) {
                    requestAdStar(postRunnableDelay, true);
                }
            }
        });
    }

    /**
     * A non-cancelable dialog shown after the tutorial catch; only its button closes it.
     */
    public final void showCatchSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.shootingstar_catch_success_title);
        builder.setMessage(R.string.shootingstar_catch_success_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.shootingstar_catch_success_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Replaces any earlier rockastar dialog in the same transaction and adds it to the back stack.
     * When it closes without being cancelled, the bye dialog follows.
     */
    public final void showRockastarDialog(final Meteor meteor) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        Fragment previous = getChildFragmentManager().findFragmentByTag("rockastardialog");
        if (previous != null) {
            transaction.remove(previous);
        }
        transaction.addToBackStack(null);

        ShootingStarCatchDialog dialog = ShootingStarCatchDialog.newInstance(meteor);
        dialog.setListener(new ShootingStarCatchDialog.CatchListener() {

            @Override
            public void onDialogClosed(ShootingStarCatchDialog fragment) {
                if (!fragment.isCancelled()) {
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    Fragment previous = getChildFragmentManager().findFragmentByTag("rockastardialogbye");
                    if (previous != null) {
                        transaction.remove(previous);
                    }

                    DialogFragment bye = ShootingStarByeDialog.newInstance(meteor);
                    bye.setCancelable(false);
                    bye.show(transaction, "rockastardialogbye");
                }
            }
        });
        dialog.setCancelable(false);
        dialog.show(transaction, "rockastardialog");
    }

    /**
     * Returns early if the star has no content view or the fragment is detached, since the popup
     * offset reads the star's first child.
     */
    public final void showTutorial(final StarView star) {
        preferAdStar = false;
        if (star.getChildCount() == 0 || getActivity() == null) {
            return;
        }

        // A translucent dark overlay. Making the container clickable and focusable absorbs touches
        // outside the popup while the hint shows.
        fragmentView.setBackgroundColor(Color.parseColor("#88000000"));
        fragmentView.setClickable(true);
        fragmentView.setFocusable(true);
        tutorialPopup = new PopupWindow(getActivity());
        tutorialPopup.setContentView(getActivity().getLayoutInflater().inflate(R.layout.view_shootingstar_tutorial, null));
        tutorialPopup.setOutsideTouchable(false);
        tutorialPopup.getContentView().setOnClickListener(v -> onTutorialTapped(star, v));
        // The y offset from centre places the popup just below the star. Example: height 1920,
        // translationY 600, star 720 and child 200 give 600 + 360 + 100 - 960 = 100 px below
        // centre.
        tutorialPopup.showAtLocation(fragmentView,
            Gravity.CENTER,
            0,
            (
                (fragmentView.getHeight() / 2 - (int) star.getTranslationY() - star.getHeight() / 2 - star.getChildAt(0).getHeight() / 2) * -1
            ));
    }

    /**
     * A tap on the hint counts as the catch: the overlay is cleared and the star is dismissed,
     * which runs the StarListener dismiss callbacks.
     */
    private void onTutorialTapped(final StarView view, final View tutorialView) {
        clearTutorial();
        view.dismiss();
    }

}
