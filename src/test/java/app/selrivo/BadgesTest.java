/*
 * Checks that two badges on the main screen follow counts set on the server for account 101.
 * counts() writes the bet, invite and notification counts on the BackendServer, then hands the
 * messaging service a push whose data carries native_action challenge_invite_received; in this
 * test the push is the only signal the app gets. The challenge badge must show bets plus invites,
 * and the notification badge must show the notification count. Counts of zero must hide both
 * badges and reset their counts.
 */
package app.selrivo;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rocks.castl.castl.CastlFirebaseMessagingService;
import rocks.castl.castl.MainActivity;
import rocks.castl.castl.R;
import rocks.castl.castl.Servers;
import rocks.castl.castl.Session;
import rocks.castl.castl.cordova.Page;
import rocks.castl.castl.ui.badges.SelriVo;
import stubs.backend.BackendServer;

/** The main screen's badges follow the server's badge counts. */
@RunWith(RobolectricTestRunner.class)
public class BadgesTest {

    /**
     * Kept from Servers.backend() so that counts() can change the badge counts while the test
     * runs.
     */
    private BackendServer server;

    /** New counts on the server and the push that tells the app of them. */
    private void counts(int bets, int invites, int notifications) {
        server.setBadgeCount(101, "challenges_bet_count", bets);
        server.setBadgeCount(101, "challenges_invite_count", invites);
        server.setBadgeCount(101, "notification_count", notifications);
        Bundle data = new Bundle();
        data.putString("native_action", "challenge_invite_received");
        // setupService creates the service; onMessageReceived is then called on it directly, with
        // no push delivery in between.
        Robolectric.setupService(CastlFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    private static boolean shows(SelriVo badge, int count) {
        return badge.getVisibility() == View.VISIBLE && badge.getCount() == count;
    }

    @Test
    public void theChallengeAndNotificationBadgesFollowTheServersCounts() throws Exception {
        server = Servers.backend();
        MainActivity main = Session.main("anna@castl.example", "stars4anna").get();
        View[] profile = new View[1];
        // The challenge badge sits in the profile tab's view, so the wait lasts until that view
        // exists.
        Page.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(MainActivity.PROFILE_FRAGMENT) != null
                && (profile[0] = main.getSupportFragmentManager().findFragmentByTag(MainActivity.PROFILE_FRAGMENT).getView()) != null);
        SelriVo challenges = profile[0].findViewById(R.id.friends_bubble_hint);
        SelriVo notifications = main.findViewById(R.id.tools_notification_hint);

        counts(4, 3, 5);
        // 4 bets + 3 invites = 7 on the challenge badge; 5 on the notification badge.
        Page.waitFor(() -> shows(challenges, 7) && shows(notifications, 5));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tab_bar_challenges_hint).getVisibility());

        counts(0, 0, 0);
        Page.waitFor(() -> challenges.getVisibility() != View.VISIBLE && notifications.getVisibility() != View.VISIBLE);
        assertEquals(0, challenges.getCount());
        assertEquals(0, notifications.getCount());
    }
}
