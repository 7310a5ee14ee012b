/*
 * Tests LoginActivity's startup and login paths against a backend started fresh before each test.
 * Helpers build the activity, find its login page, and poll the application's queue of started
 * activities for the next intent. The tests cover the route sent after ready, right and wrong
 * passwords with the token kept or not, and a minimum version seed that shows a dialog instead of
 * starting anything. They also cover a stored token that is either refused and cleared or reused
 * to skip the login page.
 */
package rocks.castl.castl.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.auth.AuthPrefs;
import rocks.castl.castl.MainActivity;
import rocks.castl.castl.Servers;
import rocks.castl.castl.Session;
import rocks.castl.castl.cordova.Page;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void freshBackend() throws Exception {
        Servers.backend();
    }

    private static LoginActivity start() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static Page loginPage(LoginActivity activity) {
        // Session.form returns the activity once the form shows, so its page can be searched for.
        return Page.find(Session.form(activity));
    }

    private static Intent startedActivity() {
        Intent[] intent = new Intent[1];
        // Taking the intent removes it from the queue, so each call sees a newer launch.
        Page.waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return intent[0];
    }

    @Test
    public void coldStartShowsTheLoginRoute() throws Exception {
        Page page = loginPage(start());

        assertEquals("100", page.ready().getMessage());
        // After ready, the native side sends the page its route, and the script must contain
        // "#/login".
        Page.waitFor(() -> page.lastScript() != null && page.lastScript().contains("#/login"));
    }

    @Test
    public void loginWithTheRightPasswordOpensTheMainScreen() throws Exception {
        Page page = loginPage(start());

        PluginResult result = page.exec("CastlCordovaPlugin", "login", "[\"anna@castl.example\",\"stars4anna\"]");

        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // The launched intent must target MainActivity.
        assertEquals(MainActivity.class.getName(), startedActivity().getComponent().getClassName());
        // A successful login leaves a token in AuthPrefs.
        assertNotNull(AuthPrefs.getToken(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aWrongPasswordGivesThePageItsError() throws Exception {
        Page page = loginPage(start());

        PluginResult result = page.exec("CastlCordovaPlugin", "login", "[\"anna@castl.example\",\"wrong\"]");

        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // The error message is JSON carrying the HTTP status 401.
        assertEquals(401, new JSONObject(result.getMessage()).getInt("status"));
        assertNull(AuthPrefs.getToken(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void anOldVersionShowsTheForceUpdateDialog() throws Exception {
        // The seed's minimum Android version is replaced before start, so the app's version counts
        // as outdated.
        Servers.backend(seed -> seed.getAsJsonObject("min_version").addProperty("android", "9.0.0"));
        start();

        Page.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // With the dialog showing, no activity was started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aRefusedStoredTokenIsDroppedAndTheFormShows() throws Exception {
        // A token is stored before start, which the backend then refuses.
        AuthPrefs.saveToken(RuntimeEnvironment.getApplication(), "revoked-token");

        Session.form(start());

        assertNull(AuthPrefs.getToken(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aStoredTokenSkipsTheLoginPage() throws Exception {
        // A real login stores a token; its launch intent is consumed so the second start's intent
        // is the next one.
        loginPage(start()).exec("CastlCordovaPlugin", "login", "[\"ben@castl.example\",\"rockit\"]");
        startedActivity();
        // The REST client is reset between the two starts, and the second start must then open
        // MainActivity without the login page being used.
        rocks.castl.castl.restclient.CastlRestClient.getInstance().reset();

        start();

        assertEquals(MainActivity.class.getName(), startedActivity().getComponent().getClassName());
    }
}
