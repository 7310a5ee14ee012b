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

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rocks.castl.castl.LocationResultAction;
import rocks.castl.castl.Servers;
import rocks.castl.castl.cordova.Page;
import rocks.castl.castl.login.LoginActivity;
import rocks.castl.castl.restclient.CastlCallback;

/** The device's location for the page (job 60). */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** As MainActivity.getLocation asks for it. */
    private Location[] request(LocationViewModel model) {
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
        assertNull(request(model)[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(47.37);
        here.setLongitude(8.54);
        here.setAccuracy(30);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).simulateLocation(here);
        Location[] answer = request(model);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(47.37, answer[0].getLatitude(), 1e-9);
        assertEquals(8.54, answer[0].getLongitude(), 1e-9);
        assertEquals(30, answer[0].getAccuracy(), 1e-6);
    }

    @Test
    public void locationSettingsOpenOnlyWithPermission() throws Exception {
        Servers.backend();
        Page page = Page.find(Robolectric.buildActivity(LoginActivity.class).setup().get());

        page.send("CastlCordovaPlugin", "gotoLocationSettings", "[]", r -> { });
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        page.send("CastlCordovaPlugin", "gotoLocationSettings", "[]", r -> { });
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.getAction());
    }
}
