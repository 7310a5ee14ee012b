/*
 * Checks the Firebase messaging service and BadgeCountService against the backend. Setup logs a
 * test account in, waits until its mandators are loaded, starts the service, points the store at
 * the cache directory for profile 102, sets up the badges and zeroes the notification count. Tests
 * observe server effects by reading the backend's store through reflection, and local effects
 * through the badge counts, polling with Page.waitFor.
 */
package rocks.castl.castl.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rocks.castl.castl.CastlFirebaseMessagingService;
import rocks.castl.castl.Servers;
import rocks.castl.castl.cordova.Page;
import rocks.castl.castl.restclient.CastlCallback;
import rocks.castl.castl.restclient.CastlRestClient;
import rocks.castl.castl.restclient.response.TokenResponse;
import rocks.castl.castl.store.BadgeCountService;
import rocks.castl.castl.store.StoreService;
import stubs.backend.BackendServer;

/** Push token, push messages and the badge counts they refresh. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final BadgeCountService.Key NOTIFICATIONS = BadgeCountService.Key.notificationCount;
    private BackendServer server;
    private CastlFirebaseMessagingService service;
    private BadgeCountService badges;

    @Before
    public void loggedIn() throws Exception {
        server = Servers.backend();
        // The result is ignored here. Readiness is judged by the mandators check that follows,
        // since login completes asynchronously.
        CastlRestClient.getInstance().login("ben@castl.example", "rockit", new CastlCallback<TokenResponse>() {
            @Override
            public void onResult(TokenResponse response) { }
        });
        Page.waitFor(() -> CastlRestClient.getInstance().getMandators() != null);
        service = Robolectric.setupService(CastlFirebaseMessagingService.class);
        StoreService.getInstance().setup(RuntimeEnvironment.getApplication().getCacheDir(), 102);
        badges = BadgeCountService.getInstance();
        badges.setup();
        // Waits out any requests setup may have started, so their answers cannot overwrite the
        // zero set next.
        settle();
        badges.setCountFor(NOTIFICATIONS, 0);
    }

    @Test
    public void aNewTokenIsRegisteredWithTheServer() throws Exception {
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token must be absent first, so the later match can only come from onNewToken
        // registering it.
        assertFalse(devices().contains(token));

        service.onNewToken(token);

        // Matches the exact JSON entry the server stores for the device, including os and
        // environment.
        Page.waitFor(() -> devices().contains("{\"token\":\"" + token + "\",\"os\":\"android\",\"environment\":\"production\"}"));
    }

    @Test
    public void aPushRefreshesTheBadgeCounts() {
        Bundle data = new Bundle();
        data.putString("native_action", "friend_request_received");

        // The count was zeroed in setup, so reaching 1 shows the push made the service fetch the
        // counts from the server.
        service.onMessageReceived(new RemoteMessage(data));

        Page.waitFor(() -> badges.getCountFor(NOTIFICATIONS) == 1);   // ben's seeded count
    }

    @Test
    public void badgeCountsAreFetchedIntoTheStoreAndNotAgainWithin30Seconds() {
        badges.refresh();
        Page.waitFor(() -> badges.getCountFor(NOTIFICATIONS) == 1);
        // After zeroing locally, refreshIfOld within 30 seconds of that fetch must not fetch
        // again, so the count stays 0 once requests settle.
        badges.setCountFor(NOTIFICATIONS, 0);

        badges.refreshIfOld();
        settle();
        assertEquals(0, (int) badges.getCountFor(NOTIFICATIONS));
    }

    /** Lets any request in flight answer. */
    private static void settle() {
        // 500_000_000 ns is half a second, measured from the call.
        long end = System.nanoTime() + 500_000_000L;
        Page.waitFor(() -> System.nanoTime() > end);
    }

    /** The devices the server holds for its accounts (the stand-in has no call that lists them). */
    private String devices() {
        try {
            StringBuilder all = new StringBuilder();
            // Joins the string forms of every account's devices field, read from
            // server.store.accounts by reflection. contains() then matches substrings across all
            // accounts at once.
            for (Object account : ((Map<?, ?>) field(field(server, "store"), "accounts")).values()) all.append(field(account, "devices"));
            return all.toString();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * getDeclaredField only finds fields declared on the object's exact class, not inherited ones.
     * setAccessible allows reading private fields.
     */
    private static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
