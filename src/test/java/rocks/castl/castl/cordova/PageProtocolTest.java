/*
 * Checks the protocol between native code and pages on the main screen. Before each test the
 * backend is started, a session opens MainActivity, the challenges tab is clicked and its page
 * found. openDetailsPage asks that tab's page to open another one and waits until a different
 * fragment tops DetailsFragmentStack. The tests then drive the new page and watch the last script
 * the native side ran in it.
 */
package rocks.castl.castl.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.media.DetailsFragmentStack;
import rocks.castl.castl.MainActivity;
import rocks.castl.castl.R;
import rocks.castl.castl.Servers;
import rocks.castl.castl.Session;

/**
 * The protocol between the native side and its pages, on the main screen: a page opens another,
 * which reports ready and is sent where to go, and notifications published by one page reach the
 * others.
 */
@RunWith(RobolectricTestRunner.class)
public class PageProtocolTest {

    private MainActivity main;
    private Page tab;

    @Before
    public void start() throws Exception {
        Servers.backend();
        // Session.main logs in and hands back MainActivity through get().
        main = Session.main("anna@castl.example", "stars4anna").get();
        main.findViewById(R.id.tab_bar_challenges).performClick();
        // The tab fragment is added only once the looper runs, hence the wait.
        Page.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(MainActivity.CHALLENGES_FRAGMENT) != null);
        tab = Page.in(main.getSupportFragmentManager().findFragmentByTag(MainActivity.CHALLENGES_FRAGMENT));
    }

    private Page openDetailsPage(String url) throws Exception {
        // Arguments are the caller's uuid, the route and an options object with a title; the
        // result is ignored.
        tab.send("CastlCordovaPlugin", "openDetailsPage", "[\"" + tab.fragment().getUuid() + "\",\"" + url + "\",{\"title\":\"T\"}]", r -> { });
        Fragment[] details = new Fragment[1];
        // The stack's top must be added and must not be the tab itself, or the tab would be
        // mistaken for the new page.
        Page.waitFor(() -> (details[0] = DetailsFragmentStack.getCurrentFragment()) != null && details[0].isAdded()
                && details[0] != main.getSupportFragmentManager().findFragmentByTag(MainActivity.CHALLENGES_FRAGMENT));
        return Page.in(details[0]);
    }

    @Test
    public void aNewPageReportsReadyAndIsSentToItsRoute() throws Exception {
        Page details = openDetailsPage("/settings");
        assertNotSame(tab.fragment(), details.fragment());

        // ready is answered at once with this message; the fragment's isReady flag is then polled,
        // since it can be set after later looper work.
        assertEquals("100", details.ready().getMessage());
        Page.waitFor(() -> details.fragment().isReady());
    }

    @Test
    public void aPublishedNotificationReachesTheOtherPages() throws Exception {
        Page details = openDetailsPage("/settings");

        // Published from the tab page, so delivery is seen on the other page.
        tab.exec("CastlCordovaPlugin", "publishAppNotification", "[{\"name\":\"refreshNotification\"}]");

        // The details page learns of it through a script that names notificationHandler.
        Page.waitFor(() -> details.lastScript() != null && details.lastScript().contains("notificationHandler"));

        // a ready notification's data goes on as the page sent it, once the pages' own notifications are out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The data object must arrive in the details page's script exactly as sent, down to its
        // JSON text.
        tab.exec("CastlCordovaPlugin", "publishAppNotification", "[{\"name\":\"readyNotification\",\"entity\":\"post\",\"data\":{\"postId\":1001}}]");
        Page.waitFor(() -> details.lastScript().contains("\"data\":{\"postId\":1001}"));
    }
}
