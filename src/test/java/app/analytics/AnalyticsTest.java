/*
 * Checks that a page's openDetailsPage call for a challenge details path logs exactly one
 * CHALLENGE_DETAIL event without parameters.
 */
package app.analytics;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.media.MainScreen;
import rocks.castl.castl.Servers;
import rocks.castl.castl.cordova.Page;

/** The Firebase Analytics events of the main screen's pages (none of them has parameters). */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Counts instead of testing presence, so events logged before the call cannot satisfy the
     * check.
     */
    private static long logged(String event) {
        return FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents().stream()
                .filter(e -> e.first.equals(event) && e.second == null).count();
    }

    @Test
    public void aPageOpeningAChallengesDetailsLogsTheEvent() throws Exception {
        Servers.backend();
        MainScreen main = MainScreen.start("anna@castl.example", "stars4anna");
        long before = logged("CHALLENGE_DETAIL");

        // The arguments are the page fragment's uuid, the details path and an options object with
        // a title.
        main.page.send("CastlCordovaPlugin", "openDetailsPage",
                "[\"" + main.page.fragment().getUuid() + "\",\"/profile/101/challenges/7/details\",{\"title\":\"Sunrise\"}]", r -> { });

        // Waits for exactly one more event than the baseline.
        Page.waitFor(() -> logged("CHALLENGE_DETAIL") == before + 1);
    }
}
