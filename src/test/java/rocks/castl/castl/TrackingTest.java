package rocks.castl.castl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import rocks.castl.castl.cordova.Page;
import stubs.backend.BackendServer;

/**
 * The main screen tells the server when the app was opened and, with the next open, when it
 * was left. The tracker's package is instrumented so that its clock is Robolectric's, which the test
 * sets to a date and moves on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.media")
public class TrackingTest {

    private static Date time(JsonObject event) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(event.get("time").getAsString());
    }

    @Test
    public void theOpenIsSentAndTheCloseGoesWithTheNextOpen() throws Exception {
        BackendServer backend = Servers.backend();
        SystemClock.setCurrentTimeMillis(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-06 10:00:00").getTime());
        ActivityController<MainActivity> main = Session.main("anna@castl.example", "stars4anna");
        Page.waitFor(() -> backend.trackings(101).size() == 1);
        assertEquals("app_opened", backend.trackings(101).get(0).get("action").getAsString());

        main.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        main.restart().resume();

        Page.waitFor(() -> backend.trackings(101).size() == 3);
        List<JsonObject> sent = backend.trackings(101);
        assertEquals("app_opened", sent.get(1).get("action").getAsString());
        assertEquals("app_closed", sent.get(2).get("action").getAsString());
        // left after the first open, two minutes before the second
        assertFalse(time(sent.get(2)).before(time(sent.get(0))));
        assertTrue(time(sent.get(1)).getTime() - time(sent.get(2)).getTime() >= 60_000);
    }
}
