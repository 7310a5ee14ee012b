/*
 * Plays the daily win through the own profile's feature button, against a backend seeded so the
 * prize is 40 points and 3 stars. cashOut is used for both rounds: it waits for the
 * CarmaRaceFragment on top of DetailsFragmentStack to make its cash-out button clickable, clicks
 * it, and returns the page's root once the confirm button is clickable. The first round must
 * credit the 3 stars. The second opens the same page through openDetailsPage and must show the
 * already-redeemed text with the balance unchanged.
 */
package app.screens.carmarace;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.feed.Rest;
import app.media.DetailsFragmentStack;
import app.profile.view.ProfileFragment;
import rocks.castl.castl.MainActivity;
import rocks.castl.castl.R;
import rocks.castl.castl.Servers;
import rocks.castl.castl.Session;
import rocks.castl.castl.cordova.Page;
import rocks.castl.castl.model.config.DetailsPageConfig;

/** The daily win against the REST stand-in, as Anna plays it. */
@RunWith(RobolectricTestRunner.class)
public class DailyWinTest {

    /**
     * Frames only as the test's clock goes on: the page's hint keeps animating, and an unpaused
     * choreographer would run its frames without end in one idle. The page's sounds play.
     */
    @Before
    public void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
        // Every data source gets media info of 100 ms duration and no preparation delay, so the
        // page's players can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    private static long annasStars() {
        // The star balance of account 101, read as that account itself.
        return Rest.stars("anna@castl.example", "stars4anna", 101);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Cashes out the gift of the daily win page on top and waits for the result it shows. */
    private static View cashOut() {
        CarmaRaceFragment[] race = new CarmaRaceFragment[1];
        // The && order makes sure the fragment is stored in race[0] before its view is read.
        Page.waitFor(() -> DetailsFragmentStack.getCurrentFragment() instanceof CarmaRaceFragment
                && (race[0] = (CarmaRaceFragment) DetailsFragmentStack.getCurrentFragment()).getView() != null
                && race[0].getView().findViewById(R.id.button_cash_out).isClickable());
        View root = race[0].getView();
        root.findViewById(R.id.button_cash_out).performClick();
        // The confirm button becomes clickable once the result is shown, so the texts can be
        // checked.
        Page.waitFor(() -> root.findViewById(R.id.button_confirm).isClickable());
        return root;
    }

    @Test
    public void theGiftCreditsItsStarsOnceAndASecondOneIsAlreadyRedeemed() throws Exception {
        // The prize limits become one-element lists, which matches the fixed 40 CP and 3 stars
        // asserted below.
        Servers.backend(seed -> {
            JsonObject limits = seed.getAsJsonObject("limits");
            limits.add("daily_win_points", new JsonArray());
            limits.getAsJsonArray("daily_win_points").add(40);
            limits.add("daily_win_stars", new JsonArray());
            limits.getAsJsonArray("daily_win_stars").add(3);
        });
        MainActivity main = Session.main("anna@castl.example", "stars4anna").get();
        ProfileFragment[] tab = new ProfileFragment[1];
        // Waits until the feature button has its image before the clock is moved on.
        Page.waitFor(() -> (tab[0] = (ProfileFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.PROFILE_FRAGMENT)) != null
                && tab[0].getView() != null && ((ImageView) tab[0].getView().findViewById(R.id.feature_button)).getDrawable() != null);
        // the own profile's feature button, once its fades are over
        for (int i = 0; i < 50; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // The loop above moves the paused clock on by 1 s, in 50 steps of 20 ms.
        View feature = tab[0].getView().findViewById(R.id.feature_button);
        assertEquals(View.VISIBLE, feature.getVisibility());
        feature.performClick();

        View race = cashOut();
        assertEquals("40 CP", text(race, R.id.cp_text));
        assertEquals("3 stars", text(race, R.id.stars_text));
        // 250 + 3 = 253, read before confirm is clicked: the stars are credited at cash-out.
        assertEquals(253, annasStars());
        race.findViewById(R.id.button_confirm).performClick();
        Page.waitFor(() -> !(DetailsFragmentStack.getCurrentFragment() instanceof CarmaRaceFragment));

        // the page again, as the feature button opened it
        DetailsPageConfig page = new DetailsPageConfig();
        // The same page settings the feature button opens it with: the race page with its top bar
        // hidden.
        page.clazz = CarmaRaceFragment.class;
        page.hideTopBar = true;
        main.openDetailsPage(page);
        View again = cashOut();
        assertEquals(main.getString(R.string.carma_race_already_redeemed), text(again, R.id.win_text));
        assertEquals("0 stars", text(again, R.id.stars_text));
        // Still 253: the second cash-out credits nothing.
        assertEquals(253, annasStars());
    }
}
