/*
 * Runs the screen for sending a shooting star, which costs at least 20 stars. onCreateView builds
 * the views and the star-count slider from the own profile, and onActivityCreated waits for the
 * first layout to add the meteor view and arm the send button. A tap checks the privacy setting,
 * then startRockAnimation swaps the form for a rocking rock and, once its bounds transition ends,
 * registers an accelerometer shake detector. A detected bump stops the sensor, runs the fade-out
 * and launch sequence, and sends a create-meteor request with the chosen count and, when
 * available, the current location. The screen then goes back after a delay if it is still visible.
 */
package app.shootingstar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.CastlActivity;
import app.analytics.AnalyticsLogger;
import app.auth.AppLogger;
import app.auth.ParticleAnimator;
import app.main.MediaPickerFragment;
import app.media.ViewEffects;
import app.shake.ShakeDetector;

import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import kotlin.Unit;
import retrofit2.Call;

import rocks.castl.castl.R;
import rocks.castl.castl.model.api.Meteor;
import rocks.castl.castl.model.api.Privacy;
import rocks.castl.castl.model.api.Profile;
import rocks.castl.castl.model.config.DetailsPageConfig;
import rocks.castl.castl.model.config.ReadyConfig;
import rocks.castl.castl.restclient.CastlAPIException;
import rocks.castl.castl.restclient.CastlCallback;
import rocks.castl.castl.restclient.CastlRestClient;
import rocks.castl.castl.restclient.requests.CreateMeteorRequest;

/**
 * Implements BumpListener so that the ShakeDetector registered in startSensors can call onBump on
 * this fragment.
 */
public class SendShootingStarFragment extends MediaPickerFragment implements ShakeDetector.BumpListener {
    public static final String TAG = SendShootingStarFragment.class.getSimpleName();

    static {
        AppLogger.enableTag(TAG);
    }

    public View rock;
    public TextView rockLine1;
    public TextView rockLine2;
    public MediaPlayer launchSound;
    public StarView meteorView;
    public ViewGroup container;
    public TextView starCountView;
    public View endLayout;
    public AppCompatTextView sendButton;
    public SeekBar starSeekBar;
    /**
     * Starts at 20, the minimum the send path requires; the slider sets it to 20 plus its
     * progress, and onBump copies it into the request.
     */
    public int starCount = 20;
    /**
     * Read once in onCreateView; its star count decides both the slider range and whether a tap
     * leads to the privacy check or to the purchase page. A null profile is treated like one with
     * too few stars.
     */
    public Profile profile;
    public ShakeDetector motionSensor;

    /**
     * Posted 5500 ms after launch in runFadeOutSequence and removed in onDestroy, so it cannot
     * fire on a destroyed fragment.
     */
    public Runnable dismissRunnable;
    /**
     * Posted by the send tap when the profile has fewer than 20 stars.
     */
    public Runnable backRunnable;

    public SendShootingStarFragment() {
    }

    /**
     * Returns Unit so it can be passed as the Kotlin callback that animatePress takes.
     */
    private Unit goBack() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
        return Unit.INSTANCE;
    }

    /**
     * The back action runs as the callback handed to animatePress rather than directly in the
     * click.
     */
    private void onBackClicked(View v) {
        if (getActivity() == null) return;

        ViewEffects.INSTANCE.animatePress(v, 0.85f, 200L, () -> goBack());
    }

    /**
     * The dismiss runs 5500 ms after launch; the visibility checks keep it from pressing back once
     * the user has already left this screen.
     */
    private void goBackIfVisible() {
        if ((getActivity() != null) && (this.isAdded()) && (this.isVisible())) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Opens the star purchase page through the host activity, which must be a CastlActivity for
     * the cast to hold.
     */
    private void openStarPurchase() {
        if (getActivity() == null) {
            return;
        }

        DetailsPageConfig detailsPageConfig = new DetailsPageConfig();
        detailsPageConfig.setUrl("/stars/purchase/options");
        detailsPageConfig.setTitle(getResources().getString(R.string.drawer_get_stars));
        ((CastlActivity) getActivity()).openDetailsPage(detailsPageConfig);
    }

    @Override
    public void init() {
        // NO-OP
    }

    @Override
    public void ready(ReadyConfig readyConfig) {
        // NO-OP
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created up front so the launch sound is ready when runFadeOutSequence plays it; released
        // in onDestroy.
        launchSound = MediaPlayer.create(getActivity(), R.raw.launch_shootingstar);
        // The send button gets its listener only inside this callback, so no tap can reach
        // startRockAnimation before meteorView exists there.
        fragmentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private Unit sendStar() {
                // Same 20-star threshold as onCreateView: a profile with 12 stars skips the
                // privacy request and lands on the purchase page.
                if (profile != null && profile.getStarCount() >= 20L) {
                    // Cleared before the asynchronous request, so further taps do nothing until a
                    // refusal or failure re-arms the button.
                    sendButton.setOnClickListener(null);
                    CastlRestClient.getInstance().getPrivacy(new PrivacyCallback<Privacy>() {
                        @Override
                        public void onResult(final Privacy privacy) {
                            // Sending needs the receive-message setting to be OPEN. The tap
                            // cleared the click listener before the request, so a second tap
                            // cannot start the rock animation twice; a refusal or a failed
                            // request arms the button again.
                            if (Privacy.PrivacyLevel.OPEN.equals(Privacy.PrivacyLevel.fromLong(privacy.getReceiveMessage()))) {
                                sendButton.setOnClickListener(null);
                                startRockAnimation();
                            } else {
                                if (getActivity() == null) return;
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(R.string.send_shooting_star_privacy_1);
                                builder.setPositiveButton(R.string.send_shooting_star_privacy_2, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the positive button switches the setting to OPEN
                                        // and saves it, and the animation starts only once the
                                        // save returns. The negative button closes the dialog and
                                        // arms the button again.
                                        privacy.setReceiveMessage(Privacy.PrivacyLevel.OPEN.ordinal());
                                        // A failed save goes through PrivacyCallback and re-arms
                                        // the button; the dialog is already closed by then.
                                        CastlRestClient.getInstance().setPrivacy(privacy, new PrivacyCallback<Void>() {
                                            @Override
                                            public void onResult(Void privacy) {
                                                sendButton.setOnClickListener(null);
                                                startRockAnimation();
                                            }
                                        });
                                    }
                                });
                                builder.setNegativeButton(R.string.send_shooting_star_privacy_3, (d, w) -> armSendButton());
                                // Dismissing the dialog without a button, such as with back, also
                                // re-arms the button, so the screen never stays without a send
                                // action.
                                builder.setOnCancelListener(d -> armSendButton());
                                builder.show();
                            }
                        }
                    });
                } else {
                    // Posted to the view's queue instead of called directly, so the purchase page
                    // opens after the current click handling returns.
                    fragmentView.post(backRunnable);
                }
                return Unit.INSTANCE;
            }

            /**
             * A privacy call made after the tap cleared the send button; a failed one arms it
             * again, so the user can retry.
             */
            abstract class PrivacyCallback<T> extends CastlCallback<T> {
                @Override
                public void onException(Call<T> call, CastlAPIException e) {
                    // The base handling still runs first; this class only adds the re-arming.
                    super.onException(call, e);
                    armSendButton();
                }

                @Override
                public void onException(Throwable e) {
                    super.onException(e);
                    armSendButton();
                }
            }

            private void armSendButton() {
                sendButton.setOnClickListener(v -> onStarClick(v));
            }

            private void onStarClick(View v) {
                // Each tap plays the press effect and sends from its callback; no duration is
                // given here, unlike the back button.
                ViewEffects.INSTANCE.animatePress(v, 0.85f, null, () -> sendStar());
            }

            @Override
            public void onGlobalLayout() {
                // Built in code and added to the container so that startRockAnimation and
                // runFadeOutSequence can move it with setTop.
                SendShootingStarFragment.this.meteorView = new StarView(SendShootingStarFragment.this.getActivity(), 0.0f, 0, StarView.Direction.SOUTH_TO_NORTH, StarView.StarType.SHOOTUPSTAR, null);
                container.addView(meteorView);
                // Removed on the first call; without this every later layout pass would add
                // another StarView and reset the listener.
                SendShootingStarFragment.this.fragmentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                sendButton.setOnClickListener(v -> onStarClick(v));
            }
        });

        // Logged once per activity creation of this screen.
        AnalyticsLogger.logEvent(getContext(), "SEND_SHOOTINGSTAR");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params from the XML are not applied
        // here.
        fragmentView = inflater.inflate(R.layout.fragment_send_shootingstar, null);
        this.container = (ViewGroup) fragmentView.findViewById(R.id.shoot_star_view);
        this.starSeekBar = (SeekBar) this.container.findViewById(R.id.seekbar);
        this.starCountView = (TextView) this.container.findViewById(R.id.line_4);
        // Shows the default of 20 before the slider is touched.
        this.starCountView.setText(String.valueOf(starCount));
        this.sendButton = (AppCompatTextView) this.container.findViewById(R.id.send_star);
        this.endLayout = this.container.findViewById(R.id.end_layout);
        this.rock = this.container.findViewById(R.id.rock);
        fragmentView.findViewById(R.id.back).setOnClickListener(v -> onBackClicked(v));
        Resources resources = getResources();
        // Converts 24 dp to pixels, e.g. 48 px on a display with density 2.0.
        int iconSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, resources.getDisplayMetrics());
        Drawable drawable = getResources().getDrawable(R.drawable.ic_star_bitmap);
        // Mutated so that changes made to this drawable do not spread to other users of the same
        // resource.
        drawable.mutate();
        drawable.setBounds(0, 0, iconSizePx, iconSizePx);
        // setCompoundDrawables uses the drawable's bounds as set, which is why they were set just
        // above.
        starCountView.setCompoundDrawables(null, null, drawable, null);
        rockLine1 = (TextView) this.container.findViewById(R.id.rock_line_1);
        rockLine2 = (TextView) this.container.findViewById(R.id.rock_line_2);

        Drawable d2 = getResources().getDrawable(R.drawable.ic_star_bitmap);
        d2.mutate();
        // SRC_IN keeps the icon's shape and paints it white for the rock's second text line.
        d2.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        int iconSizeTooltipPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, resources.getDisplayMetrics());
        d2.setBounds(0, 0, iconSizeTooltipPx, iconSizeTooltipPx);
        rockLine2.setCompoundDrawables(null, null, d2, null);

        profile = CastlRestClient.getInstance().getMandators().getOwnProfile();

        dismissRunnable = () -> goBackIfVisible();
        backRunnable = () -> openStarPurchase();

        if (profile != null && profile.getStarCount() >= 20L) {
            // The slider adds zero to twenty stars on top of the 20 minimum, capped by what the
            // profile owns: with 27 stars max is 7, so at most 27 are sent; with 100 stars max is
            // 20, giving up to 40.
            starSeekBar.setMax((int) (Math.min(profile.getStarCount() - 20L, (long) 20)));
            starSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress 0 maps to 20 stars, so starCount never drops below the minimum
                    // here.
                    starCount = 20 + progress;
                    starCountView.setText(String.valueOf(starCount));
                    // The thumb bounds are in the seek bar's own coordinates, so the bar's X and Y
                    // are added to place the sparkle at the thumb's center.
                    float x = seekBar.getX() + seekBar.getThumb().getBounds().left + seekBar.getThumb().getBounds().width() / 2f;
                    float y = seekBar.getY() + seekBar.getThumb().getBounds().height() / 2f;
                    ParticleAnimator.sparkle(getActivity(), x, y, progress, (ViewGroup) SendShootingStarFragment.this.fragmentView);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        } else {
            // Too few stars: the slider and count lines are hidden, the hint lines shown, and the
            // send button relabelled; a tap then goes to the purchase page.
            starSeekBar.setVisibility(View.GONE);
            fragmentView.findViewById(R.id.line_3).setVisibility(View.GONE);
            fragmentView.findViewById(R.id.line_4).setVisibility(View.GONE);
            fragmentView.findViewById(R.id.line_5).setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.line_6).setVisibility(View.VISIBLE);

            TextView but = (TextView) fragmentView.findViewById(R.id.line_5);
            // Reuses the 24 dp star icon already sized for the count view.
            but.setCompoundDrawables(null, null, drawable, null);

            sendButton.setText(getString(R.string.send_shooting_star_min_stars_3));
        }

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the shake listener in case the fragment goes away mid-sequence.
        stopSensors();
        if (launchSound != null) {
            launchSound.release();
        }
        launchSound = null;
        // Keeps the pending dismiss from calling back into this fragment after it is destroyed.
        fragmentView.removeCallbacks(dismissRunnable);
    }

    public final void startRockAnimation() {
        // Pivot is in pixels relative to the rock, at one sixth of its width on its bottom edge: a
        // 120 by 90 rock swings between -15 and 30 degrees around point (20, 90).
        RotateAnimation rotate = new RotateAnimation(-15, 30, rock.getWidth() / 6, rock.getHeight());
        // Schedules the swing to begin about one second from now, while the transition below is
        // running.
        rotate.setStartTime(System.currentTimeMillis() + 1000);
        rotate.setDuration(1000);
        rotate.setFillAfter(true);
        // Swings back and forth without end; runFadeOutSequence stops it by setting the repeat
        // count to zero.
        rotate.setRepeatMode(Animation.REVERSE);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new AccelerateInterpolator(2));
        rock.startAnimation(rotate);

        ViewGroup sceneRoot = container;
        TransitionSet set = new TransitionSet();
        set.setDuration(1000L);
        // Ordering 1 is sequential: fade out, then bounds change, then fade in, each 1000 ms.
        set.setOrdering(1);
        set.addTransition(new Fade(2));
        Transition bounds = new ChangeBounds();
        bounds.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionEnd(Transition transition) {
                // Sensors start only once the layout change has finished, so shakes during the
                // transition are not counted as a bump.
                SendShootingStarFragment.this.startSensors();
            }

            @Override
            public void onTransitionStart(Transition transition) {
            }

            @Override
            public void onTransitionCancel(Transition transition) {
            }

            @Override
            public void onTransitionPause(Transition transition) {
            }

            @Override
            public void onTransitionResume(Transition transition) {
            }
        });
        set.addTransition(bounds);
        set.addTransition(new Fade(1));
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        // Captures the current layout; the visibility and position changes below are what the
        // transition animates.
        TransitionManager.beginDelayedTransition(sceneRoot, set);


        // Places the meteor at one third of the fragment height, its start point for the launch.
        meteorView.setTop((int) (fragmentView.getHeight() / 3));
        // Leaves the meteor and the back button alone, shows the rock and its two text lines, and
        // hides every other child of the container.
        for (int i = 0; i < container.getChildCount(); ++i) {
            View v = container.getChildAt(i);
            if (v.getId() == meteorView.getId()
                    || v.getId() == R.id.back) {
                continue;
            }
            if (v.getId() == R.id.rock
                    || v.getId() == R.id.rock_line_1
                    || v.getId() == R.id.rock_line_2) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.INVISIBLE);
            }

        }
    }

    public void runFadeOutSequence() {
        // Back is disabled during the sequence and re-enabled when the end layout appears.
        fragmentView.findViewById(R.id.back).setClickable(false);
        rock.setOnClickListener(null);
        // With the count at zero the current swing finishes and onAnimationEnd fires, instead of
        // the rotation repeating forever.
        rock.getAnimation().setRepeatCount(0);
        rock.getAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // One 100 ms fade is shared by the rock, its lines and the back button; fill after
                // keeps them invisible once it ends.
                AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                alphaAnimation.setDuration(100);
                alphaAnimation.setFillAfter(true);
                SendShootingStarFragment.this.rock.setAnimation(alphaAnimation);
                SendShootingStarFragment.this.rockLine1.setAnimation(alphaAnimation);
                SendShootingStarFragment.this.rockLine2.setAnimation(alphaAnimation);
                SendShootingStarFragment.this.fragmentView.findViewById(R.id.back).setAnimation(alphaAnimation);

                alphaAnimation.start();
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Clearing the finished animation lets the visibility and alpha set below
                        // take effect on the back button.
                        SendShootingStarFragment.this.fragmentView.findViewById(R.id.back).setAnimation(null);
                        // Alpha is reset to 1 while the button is hidden. It is shown again below,
                        // after beginDelayedTransition, so the two visibility states fall on either side of that
                        // call.
                        SendShootingStarFragment.this.fragmentView.findViewById(R.id.back).setVisibility(View.INVISIBLE);
                        SendShootingStarFragment.this.fragmentView.findViewById(R.id.back).setAlpha(1);

                        Transition fade = new Fade(1);
                        fade.setStartDelay(1250L);
                        fade.setInterpolator(new AccelerateDecelerateInterpolator());
                        ViewGroup sceneRoot = SendShootingStarFragment.this.container;
                        TransitionSet set = new TransitionSet();
                        set.setDuration(2000L);
                        // Ordering 0 runs both together over 2000 ms: the end layout and back
                        // button fade in after 1250 ms while the meteor's position change plays.
                        set.setOrdering(0);
                        set.addTransition(fade);
                        Transition bounds = new ChangeBounds();
                        bounds.setInterpolator(new AccelerateInterpolator(3));
                        set.addTransition(bounds);
                        TransitionManager.beginDelayedTransition(sceneRoot, set);

                        // The meteor's own animation starts alongside the transition.
                        SendShootingStarFragment.this.meteorView.animateStar(750);
                        SendShootingStarFragment.this.endLayout.setVisibility(View.VISIBLE);
                        SendShootingStarFragment.this.fragmentView.findViewById(R.id.back).setVisibility(View.VISIBLE);
                        SendShootingStarFragment.this.fragmentView.findViewById(R.id.back).setClickable(true);
                        // Moves the meteor from one third of the height to four thirds above the
                        // top, so the bounds change carries it off screen; with a height of 1800
                        // px its top goes from 600 to -2400.
                        SendShootingStarFragment.this.meteorView.setTop((int) (-4 * SendShootingStarFragment.this.fragmentView.getHeight() / 3));
                        // Returns to the previous screen 5500 ms after launch, if still visible
                        // then.
                        SendShootingStarFragment.this.fragmentView.postDelayed(SendShootingStarFragment.this.dismissRunnable, 5500);
                        // The sound plays as the meteor launches, after the rock has faded.
                        SendShootingStarFragment.this.launchSound.start();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * A new detector is made on each start and reports bumps to this fragment.
     */
    public void startSensors() {
        AppLogger.debug(TAG, "START SENSORS");

        if (getActivity() == null) return;
        motionSensor = new ShakeDetector();
        motionSensor.setEnabled(true);
        motionSensor.listener = this;

        SensorManager mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        Sensor mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // SENSOR_DELAY_UI sets the rate at which accelerometer events reach the detector.
        mSensorManager.registerListener(motionSensor, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onBump() {
        // Sensors stop first, so a second shake cannot send another meteor.
        stopSensors();
        runFadeOutSequence();
        // The animation starts even when the fragment is detached; only the request is skipped
        // then.
        if (getActivity() == null) return;
        final CreateMeteorRequest request = new CreateMeteorRequest();
        request.setStarCount(starCount);
        ((CastlActivity) getActivity()).getLocation(new CastlCallback<Location>() {
            @Override
            public void onResult(final Location location) {
                // Without a location the request goes out without coordinates.
                if (location != null) {
                    request.setLat(location.getLatitude());
                    request.setLng(location.getLongitude());
                }
                // The result is ignored; the launch animation has already run whatever the server
                // answers.
                CastlRestClient.getInstance().createMeteor(request, new CastlCallback<Meteor>() {
                    @Override
                    public void onResult(Meteor meteor) {
                    }
                });
            }
        });
    }

    public void stopSensors() {
        AppLogger.debug(TAG, "STOP SENSORS");
        if (getActivity() != null) {
            SensorManager mSensorManager;
            mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            mSensorManager.unregisterListener(motionSensor);
        }
        // Cleared so a later start builds a fresh detector.
        motionSensor = null;
    }
}
