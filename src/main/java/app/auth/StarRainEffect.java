package app.auth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.ViewGroup;

import com.github.jinatonic.confetti.ConfettiManager;
import com.github.jinatonic.confetti.ConfettiSource;
import com.github.jinatonic.confetti.ConfettoGenerator;
import com.github.jinatonic.confetti.confetto.BitmapConfetto;
import com.github.jinatonic.confetti.confetto.Confetto;

import java.io.IOException;
import java.util.Random;

import app.media.MediaConstants;

import rocks.castl.castl.R;

/**
 * Helper class to play the star rain effect.
 */
public class StarRainEffect {

    public static final String TAG = "m";

    /**
     * Creates and plays the audio and visual effects for the star rain effect.
     *
     * @param context The context used to load the resources for the background sound.
     *
     * @param layout The layout to render the star rain animation onto.
     *
     * @param start The starting value; -1 marks an invalid value.
     * @param end The ending value.
     */
    public static void showStarRain(Context context, ViewGroup layout,
            long start, long end) {
        // -1 is checked before the delta, so a start of -1 never animates even when end is larger.
        if (start == -1) {
            // Invalid value.
            return;
        }

        if (layout == null) {
            // No place to render the star rain animation.
            return;
        }

        if (context == null) {
            // No context for the playing a sound
            return;
        }

        // Only a positive delta animates: start 10 and end 35 give 25. Equal or reversed values do
        // nothing.
        long delta = end - start;
        if (delta <= 0) {
            // No animation needed.
            return;
        }

        AppLogger.debug(TAG, "starRain " + delta + " "
                + layout + " "
                + layout.getWidth() + " "
                + layout.getHeight() + " "
                + layout.getVisibility());

        // Play the star rain sound, chosen by the size of the delta.
        MediaPlayer mp = new MediaPlayer();
        try {

            // A delta below 10, of 50 or more, and from 10 to 49 each select a different sound. A
            // delta of 25 takes the last branch.
            if (delta < 10) {
                mp.setDataSource(context, Uri.parse(MediaConstants.RESOURCE_BASE_URI + "2131820579"));
            } else if (delta >= 50) {
                mp.setDataSource(context, Uri.parse(MediaConstants.RESOURCE_BASE_URI + "2131820580"));
            } else {
                mp.setDataSource(context, Uri.parse(MediaConstants.RESOURCE_BASE_URI + "2131820581"));
            }

            // Only IOException is caught, so a failing sound skips the audio but not the
            // animation.
            mp.prepare();
            mp.setOnPreparedListener(MediaPlayer::start);
            mp.setOnCompletionListener(MediaPlayer::release);
        } catch (IOException e) {
          // Free the player; the animation still runs.
          mp.release();
        }

        float rate = delta;

        // Load the scaled bitmaps used render stars in the different particle emitters.
        final Bitmap smallStar = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_star_bitmap),
                15, 15, true);
        // The stars are 15 and 50 pixels square; the shooting star is 33.
        final Bitmap largeStar = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_star_bitmap),
                50, 50, true);
        final Bitmap shootingStar = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.shooting_star_particle_white),
                33, 33, true);

        // Define the region where the particles originate from.
        ConfettiSource emitter = new ConfettiSource(20, 0, layout.getWidth() - 20, 0);

        // Add a few large stars first.
        ConfettoGenerator bigStarFactory = new ConfettoGenerator() {
            // Every particle of one emitter shares the same bitmap instance.
            @Override public Confetto generateConfetto(Random random) {
               return new BitmapConfetto(largeStar);
            }
        };

        // The rate truncated to a whole number.
        float wholeRate = (int) rate;
        // Because rate comes from a long, wholeRate equals rate for ordinary values, so this is
        // about 1000: delta 25 gives 1000 / 25 * 25 = 1000.
        int largeStarEmission = (int) (1000.0F / wholeRate * rate);
        AppLogger.debug(TAG, "DURATION " + largeStarEmission + " EMISSION " + rate);

        // All three emitters share one region built from layout.getWidth(), which is 0 before
        // layout, giving a right edge of -20.
        ConfettiManager largeEmitter = new ConfettiManager(context, bigStarFactory, emitter, layout);
        largeEmitter.setEmissionDuration(largeStarEmission);
        largeEmitter.setNumInitialCount(1);
        // Values passed to setEmissionRate scale with delta: delta 25 gives 25 here, 12.5 for shooting stars and
        // 5 for small stars.
        largeEmitter.setEmissionRate(wholeRate);
        largeEmitter.setAccelerationX(0f, 40f);
        largeEmitter.setAccelerationY(0f, 120f);
        largeEmitter.setVelocityX(0f,0f);
        largeEmitter.setVelocityY(1500f, 500f);
        largeEmitter.setRotationalVelocity(0f, 300f);
        largeEmitter.setTTL(2000L);
        largeEmitter.animate();

        ConfettoGenerator shootingStarFactory = new ConfettoGenerator() {
            @Override public Confetto generateConfetto(Random random) {
                return new BitmapConfetto(shootingStar);
            }
        };

        ConfettiManager shootingEmitter = new ConfettiManager(context, shootingStarFactory, emitter, layout);
        // Shooting and small stars reuse the large-star value for setEmissionDuration.
        shootingEmitter.setEmissionDuration(largeStarEmission);

        shootingEmitter.setEmissionRate((float) delta / 2f);
        shootingEmitter.setAccelerationX(0f, 20f);
        shootingEmitter.setAccelerationY(0f, 60f);
        shootingEmitter.setVelocityX(0f,0f);
        shootingEmitter.setVelocityY(1000f, 300f);
        shootingEmitter.setRotationalVelocity(0f, 600f);
        shootingEmitter.setTTL(1000L);
        shootingEmitter.animate();

        // Then add small stars.
        ConfettoGenerator smallStarFactory = new ConfettoGenerator() {
            @Override
            public Confetto generateConfetto(Random random) {
                return new BitmapConfetto(smallStar);
            }
        };

        ConfettiManager smallEmitter = new ConfettiManager(context, smallStarFactory, emitter, layout);
        smallEmitter.setEmissionDuration(largeStarEmission);

        smallEmitter.setEmissionRate((float) delta / 5f);
        smallEmitter.setAccelerationX(0f, 50f);
        smallEmitter.setAccelerationY(0f, 100f);
        smallEmitter.setVelocityX(0f,0f);
        smallEmitter.setVelocityY(1200f, 400f);
        smallEmitter.setRotationalVelocity(0f, 500f);
        smallEmitter.setTTL(1000L);
        smallEmitter.animate();
    }

}
