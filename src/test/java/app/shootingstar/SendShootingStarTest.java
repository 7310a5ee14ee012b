/*
 * Drives the shooting-star page opened from the drawer. sendPage logs in, waits for the profile
 * tab, clicks drawer_send_star, and returns the SendShootingStarFragment once its meteorView is
 * set. With too few stars the send button must open the purchase page. The other test seeds an
 * empty meteors list and a privacy setting on profile 102, grants fine location, and sets up a
 * network location and an accelerometer. It sends five steps on the seek bar with a shake, then
 * reads the meteor as another account would.
 */
package app.shootingstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import app.auth.DetailsFragment;
import app.feed.Rest;
import app.media.DetailsFragmentStack;
import rocks.castl.castl.MainActivity;
import rocks.castl.castl.R;
import rocks.castl.castl.Servers;
import rocks.castl.castl.Session;
import rocks.castl.castl.cordova.Page;

/** Sending a shooting star from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SendShootingStarTest {

    /**
     * Set by sendPage; null until a test calls it.
     */
    private MainActivity main;

    /**
     * Frames only as the test's clock goes on: the rock swings and the meteor sparkles without
     * end, and an unpaused choreographer would run their frames without end in one idle. The
     * launch sound plays.
     */
    @Before
    public void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
        // Every data source gets media info of 100 ms duration and no preparation delay, so the
        // launch sound can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** The send page from the drawer, once its button is armed. */
    private SendShootingStarFragment sendPage(String email, String password) throws Exception {
        main = Session.main(email, password).get();
        // Waits for the main screen's profile tab before clicking the drawer item.
        Page.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(MainActivity.PROFILE_FRAGMENT) != null);
        main.findViewById(R.id.drawer_send_star).performClick();
        SendShootingStarFragment[] page = new SendShootingStarFragment[1];
        Page.waitFor(() -> DetailsFragmentStack.getCurrentFragment() instanceof SendShootingStarFragment
                && (page[0] = (SendShootingStarFragment) DetailsFragmentStack.getCurrentFragment()).meteorView != null);
        return page[0];
    }

    @Test
    public void withFewerThanTwentyStarsTheButtonLeadsToThePurchase() throws Exception {
        Servers.backend();
        // 15 stars is fewer than twenty, so the send button opens the purchase page and no send
        // happens.
        SendShootingStarFragment page = sendPage("clara@castl.example", "galaxy7");   // 15 stars

        page.sendButton.performClick();

        Page.waitFor(() -> DetailsFragmentStack.getCurrentFragment() instanceof DetailsFragment
                && ((DetailsFragment) DetailsFragmentStack.getCurrentFragment()).config != null);
        String url = ((DetailsFragment) DetailsFragmentStack.getCurrentFragment()).config.getUrl();
        assertTrue(url, url.contains("/stars/purchase/options"));
    }

    @Test
    public void aShakeSendsTheMeteorFromHereOnceMessagesAreOpen() throws Exception {
        Servers.backend(seed -> {
            // Starts with an empty meteors list, so the meteor read below can only be the one sent
            // here.
            seed.add("meteors", new JsonArray());
            for (JsonElement p : seed.getAsJsonArray("profiles"))
                if (p.getAsJsonObject().get("id").getAsLong() == 102) {
                    JsonObject privacy = new JsonObject();
                    // Gives profile 102, the sender, a privacy object with receiveMessage set,
                    // which makes the page ask before sending.
                    privacy.addProperty("receiveMessage", 2);
                    p.getAsJsonObject().add("privacy", privacy);
                }
        });
        Application app = RuntimeEnvironment.getApplication();
        // Location access is granted up front, so the page can ask for a position without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(47.37);
        here.setLongitude(8.54);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is switched on and reports 47.37, 8.54, which the meteor must
        // carry.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added so the page has a motion sensor to listen on; motionSensor is
        // waited for below.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        SendShootingStarFragment page = sendPage("ben@castl.example", "rockit");   // 60 stars
        // Position 5 ends up as 25 stars on the meteor, taken from a balance of 60.
        page.starSeekBar.setProgress(5);
        page.sendButton.performClick();
        // Ben's messages are for friends only: the page asks to open them
        Page.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // motionSensor being set is taken as the sign that the page now listens for shakes.
        Page.waitFor(() -> page.motionSensor != null);
        // An x of 25 is the hard shake that ShakeDetectorTest counts as a bump.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{25, 0, 9.8f}).build());
        // the location's first answer comes after 5 s
        for (int i = 0; i < 300; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

        // the meteor as another's app fetches it to catch
        JsonElement[] fetched = new JsonElement[1];
        // The loop above moved the paused clock 6 s (300 steps of 20 ms), past the 5 s the first
        // location takes.
        Page.waitFor(() -> (fetched[0] = Rest.get("clara@castl.example", "galaxy7", "/apiv1/meteors")) instanceof JsonObject);
        JsonObject meteor = fetched[0].getAsJsonObject();
        // The sender is 102, the account that sent from this page.
        assertEquals(102, meteor.getAsJsonObject("sender").get("id").getAsLong());
        assertEquals(25, meteor.get("star_count").getAsLong());
        // The coordinates must come back as simulated, within 1e-9.
        assertEquals(47.37, meteor.getAsJsonObject("location").get("lat").getAsDouble(), 1e-9);
        assertEquals(8.54, meteor.getAsJsonObject("location").get("lng").getAsDouble(), 1e-9);
        // 60 - 25 = 35 stars left for the sender.
        assertEquals(35, Rest.stars("ben@castl.example", "rockit", 102));
    }
}
