package app.auth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.ViewGroup;

import e.b.a.a.b_2;
import e.b.a.a.f.a;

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
        try {
            MediaPlayer mp = new MediaPlayer();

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
          // Ignore.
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
        b_2 emitter = new b_2(20, 0, layout.getWidth() - 20, 0);

        // Add a few large stars first.
        e.b.a.a.d_2 bigStarFactory = new e.b.a.a.d_2() {
            // Every particle of one emitter shares the same bitmap instance.
            @Override public e.b.a.a.f.b_2 generateConfetto(Random random) {
               return new a(largeStar);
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
        e.b.a.a.a largeEmitter = new e.b.a.a.a(context, bigStarFactory, emitter, layout);
        largeEmitter.r(largeStarEmission);
        largeEmitter.t(1);
        // Values passed to s scale with delta: delta 25 gives 25 here, 12.5 for shooting stars and
        // 5 for small stars.
        largeEmitter.s(wholeRate);
        largeEmitter.p(0f, 40f);
        largeEmitter.q(0f, 120f);
        largeEmitter.w(0f,0f);
        largeEmitter.x(1500f, 500f);
        largeEmitter.u(0f, 300f);
        largeEmitter.v(2000L);
        largeEmitter.h();

        e.b.a.a.d_2 shootingStarFactory = new e.b.a.a.d_2() {
            @Override public e.b.a.a.f.b_2 generateConfetto(Random random) {
                return new a(shootingStar);
            }
        };

        e.b.a.a.a shootingEmitter = new e.b.a.a.a(context, shootingStarFactory, emitter, layout);
        // Shooting and small stars reuse the large-star value for r.
        shootingEmitter.r(largeStarEmission);

        shootingEmitter.s((float) delta / 2f);
        shootingEmitter.p(0f, 20f);
        shootingEmitter.q(0f, 60f);
        shootingEmitter.w(0f,0f);
        shootingEmitter.x(1000f, 300f);
        shootingEmitter.u(0f, 600f);
        shootingEmitter.v(1000L);
        shootingEmitter.h();

        // Then add small stars.
        e.b.a.a.d_2 smallStarFactory = new e.b.a.a.d_2() {
            @Override
            public e.b.a.a.f.b_2 generateConfetto(Random random) {
                return new a(smallStar);
            }
        };

        e.b.a.a.a smallEmitter = new e.b.a.a.a(context, smallStarFactory, emitter, layout);
        smallEmitter.r(largeStarEmission);

        smallEmitter.s((float) delta / 5f);
        smallEmitter.p(0f, 50f);
        smallEmitter.q(0f, 100f);
        smallEmitter.w(0f,0f);
        smallEmitter.x(1200f, 400f);
        smallEmitter.u(0f, 500f);
        smallEmitter.v(1000L);
        smallEmitter.h();
    }

}
