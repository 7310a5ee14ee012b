/*
 * Checks how the app gets the device's location, using Robolectric's permission and
 * location-manager shadows. Callbacks write into a one-element array pre-filled with a Location
 * named "none". That way, a null in the array means the callback was called with null, and "none"
 * means it was never called. One test goes through LocationViewModel directly, and one goes
 * through MainActivity.getLocation across a pause and resume. The last test checks that the
 * plugin's gotoLocationSettings starts the settings screen only once permissions are granted.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import rocks.castl.castl.LocationResultAction;
import rocks.castl.castl.MainActivity;
import rocks.castl.castl.Servers;
import rocks.castl.castl.Session;
import rocks.castl.castl.cordova.Page;
import rocks.castl.castl.login.LoginActivity;
import rocks.castl.castl.restclient.CastlCallback;

/** The device's location for the page. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * The application shadow holds the granted permissions and started activities that the tests
     * check.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** As MainActivity.getLocation asks for it. */
    private Location[] request(LocationViewModel model) {
        // The placeholder is replaced only when onResult runs.
        Location[] answer = {new Location("none")};
        model.requestLocation(app, new LocationResultAction(new CastlCallback<Location>() {
            @Override
            public void onResult(Location location) {
                answer[0] = location;
            }
        }));
        return answer;
    }

    @Test
    public void theLocationIsTheDevicesOnceAllowedAndNullBefore() {
        LocationViewModel model = new LocationViewModel();
        // Without the fine location permission, the answer is delivered as null rather than
        // withheld.
        assertNull(request(model)[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(47.37);
        here.setLongitude(8.54);
        here.setAccuracy(30);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The provider must be enabled and have a simulated fix before the request, so the
        // location manager has something to give.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).simulateLocation(here);
        Location[] answer = request(model);
        // Lets five seconds of looper time pass, so posted and delayed location callbacks can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(47.37, answer[0].getLatitude(), 1e-9);
        assertEquals(8.54, answer[0].getLongitude(), 1e-9);
        assertEquals(30, answer[0].getAccuracy(), 1e-6);
    }

    @Test
    public void aPermissionGrantedLaterBringsTheDevicesUpdatesFromTheNextResume() throws Exception {
        // a fresh process: no location client yet
        Field client = LocationViewModel.class.getDeclaredField("fusedLocationClient");
        client.setAccessible(true);
        client.set(null, null);
        Servers.backend();
        ActivityController<MainActivity> main = Session.main("anna@castl.example", "stars4anna");
        // Before the grant, the main screen answers null.
        assertNull(locate(main.get())[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).simulateLocation(at(47.37));
        // The permission arrives after the screen has started, and only the next resume gets the
        // screen to take location updates.
        main.pause().resume();
        Location[] first = locate(main.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(47.37, first[0].getLatitude(), 1e-9);

        // A second fix is picked up with only an idle and no further resume, so the updates keep
        // arriving.
        shadowOf(manager).simulateLocation(at(46.95));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(46.95, locate(main.get())[0].getLatitude(), 1e-9);
    }

    /**
     * Every fix here has the same longitude and accuracy, and only the latitude changes.
     */
    private static Location at(double latitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(8.54);
        location.setAccuracy(30);
        return location;
    }

    /** As the page's getLocation action asks the main screen. */
    private static Location[] locate(MainActivity main) {
        Location[] answer = {new Location("none")};
        main.getLocation(new CastlCallback<Location>() {
            @Override
            public void onResult(Location location) {
                answer[0] = location;
            }
        });
        // Idles the main looper so a callback that was posted, not called directly, has run before
        // the array is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    @Test
    public void locationSettingsOpenOnlyWithPermission() throws Exception {
        Servers.backend();
        // The page hosted by the login screen is used, so this does not depend on a logged-in main
        // screen.
        Page page = Page.find(Robolectric.buildActivity(LoginActivity.class).setup().get());

        page.send("CastlCordovaPlugin", "gotoLocationSettings", "[]", r -> { });
        // Without location permissions, the action starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // With both fine and coarse location granted, the system location-source settings screen
        // is started.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        page.send("CastlCordovaPlugin", "gotoLocationSettings", "[]", r -> { });
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.getAction());
    }
}
