package app.shootingstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.feed.Rest;
import rocks.castl.castl.MainActivity;
import rocks.castl.castl.R;
import rocks.castl.castl.Servers;
import rocks.castl.castl.Session;
import rocks.castl.castl.cordova.Page;

/** The ad stars that pass over the main screen, as Anna catches them. */
@RunWith(RobolectricTestRunner.class)
public class ShootingStarTest {

    private MainActivity main;
    private View profile;
    private ShootingStarFragment sky;

    /**
     * Frames only as the test's clock goes on: a star spins without end, and an unpaused
     * choreographer would run its frames without end in one idle. The stars' sounds play.
     */
    @Before
    public void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    private static long annasStars() {
        return Rest.stars("anna@castl.example", "stars4anna", 101);
    }

    /** Five taps on the profile's name, a place where a tap does nothing else. */
    private void tapFiveTimes() {
        View name = profile.findViewById(R.id.name);
        int[] at = new int[2];
        name.getLocationInWindow(at);
        float x = at[0] + name.getWidth() / 2f, y = at[1] + name.getHeight() / 2f;
        for (int i = 0; i < 5; i++) {
            long t = SystemClock.uptimeMillis();
            main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            main.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    /** Lets the clock run up to the longest delay before a star (30 s), or until one flies. */
    private void waitForAStar() {
        for (int i = 0; i < 310 && !sky.hasStar(); i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void aCaughtStarAddsToTheBalanceAndNoneComesPastTheDailyLimit() throws Exception {
        Servers.backend(seed -> {
            seed.getAsJsonObject("limits").addProperty("meteor_daily_limit", 1);
            // no stars sent by others wait, so only ad stars come
            seed.add("meteors", new JsonArray());
            // caught one before: no tutorial star, which waits for two minutes of the app's time
            for (JsonElement p : seed.getAsJsonArray("profiles"))
                if (p.getAsJsonObject().get("id").getAsLong() == 101) p.getAsJsonObject().addProperty("caught_ad_before", true);
        });
        main = Session.main("anna@castl.example", "stars4anna").get();
        Page.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(MainActivity.PROFILE_FRAGMENT) != null
                && (profile = main.getSupportFragmentManager().findFragmentByTag(MainActivity.PROFILE_FRAGMENT).getView()) != null
                && profile.findViewById(R.id.name).getWidth() > 0);
        sky = (ShootingStarFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.SHOOTING_STAR_FRAGMENT);

        tapFiveTimes();
        Page.waitFor(() -> sky.isRequesting());
        waitForAStar();
        StarView star = (StarView) ((ViewGroup) sky.getView()).getChildAt(0);
        Page.waitFor(() -> star.getChildCount() > 0);
        star.getChildAt(0).performClick();

        Page.waitFor(() -> annasStars() > 250);
        long caught = annasStars() - 250;
        assertTrue("caught " + caught, Arrays.stream(ShootingStarFragment.STAR_COUNTS).anyMatch(n -> n == caught));
        TextView balance = main.findViewById(R.id.star_text);
        Page.waitFor(() -> String.valueOf(250 + caught).contentEquals(balance.getText()));

        // the day's one star is caught
        Page.waitFor(() -> !sky.hasStar());
        tapFiveTimes();
        Page.waitFor(() -> sky.clickCount == 0 || sky.isRequesting());
        assertFalse(sky.isRequesting());
        waitForAStar();
        assertFalse(sky.hasStar());
        assertEquals(250 + caught, annasStars());
    }
}
