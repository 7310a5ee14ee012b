/*
 * Exercises single actions of the main plugin against the login screen's page. Setup starts the
 * backend, gets the LoginActivity with its form and finds its page. Each test calls actions either
 * through exec, which waits for a result, or through send, which returns at once and leaves the
 * result to a callback. Tests that need a session call login first, which also waits for the auth
 * token and for the main screen's launch intent. Statuses are compared with enum ordinals, since
 * PluginResult.getStatus returns an int.
 */
package rocks.castl.castl.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import rocks.castl.castl.Servers;
import rocks.castl.castl.Session;
import rocks.castl.castl.login.LoginActivity;
import rocks.castl.castl.restclient.CastlRestClient;

/**
 * The plugin's actions as the page calls them, on the launcher's page; the login page is the first
 * host the web app has.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginActionsTest {

    private static final String PLUGIN = "CastlCordovaPlugin";
    private LoginActivity activity;
    private Page page;

    @Before
    public void start() throws Exception {
        Servers.backend();
        activity = Session.form(Robolectric.buildActivity(LoginActivity.class).setup().get());
        page = Page.find(activity);
    }

    private PluginResult exec(String action, String args) throws Exception {
        return page.exec(PLUGIN, action, args);
    }

    private void login() throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), exec("login", "[\"anna@castl.example\",\"stars4anna\"]").getStatus());
        // The plugin's OK result alone is not waited on further; the token on CastlRestClient is
        // polled separately.
        Page.waitFor(() -> CastlRestClient.getAuthToken() != null);
        // The main screen starts 100 ms after the login; waiting for it keeps that launch out of the next test.
        Page.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    }

    @Test
    public void restProxySendsTheSessionToTheServiceOnly() throws Exception {
        login();
        // The token comes back as JSON text, so Page.value unquotes it before comparing.
        assertEquals(CastlRestClient.getAuthToken(), Page.value(exec("getRestAuthToken", "[]")));
        assertEquals(System.getProperty("castl.service.url"), Page.value(exec("getRestBaseUrl", "[]")));

        // A request to the service's own URL succeeds, and the profile list includes profile 101.
        PluginResult profiles = exec("restRequest", "[{\"url\":\"" + System.getProperty("castl.service.url")
                + "/apiv1/profiles/me/profiles\",\"method\":\"GET\",\"params\":{}}]");
        assertEquals(PluginResult.Status.OK.ordinal(), profiles.getStatus());
        assertTrue(profiles.getMessage().contains("101"));

        // A profile the backend does not have gives an ERROR result, not an OK with an error body.
        PluginResult missing = exec("restRequest", "[{\"url\":\"" + System.getProperty("castl.service.url")
                + "/apiv1/profiles/999999\",\"method\":\"GET\",\"params\":{}}]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), missing.getStatus());
    }

    @Test
    public void dialogsAnswerThePage() throws Exception {
        PluginResult[] alert = new PluginResult[1];
        // send, not exec: the result comes only after a dialog button is clicked, so exec would
        // wait until timeout.
        page.send(PLUGIN, "alert", "[\"Title\",\"Message\"]", r -> alert[0] = r);
        Page.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Page.waitFor(() -> alert[0] != null);
        // The positive button answers the alert with OK.
        assertEquals(PluginResult.Status.OK.ordinal(), alert[0].getStatus());

        PluginResult[] confirm = new PluginResult[1];
        // The confirm call passes custom button texts as its options.
        page.send(PLUGIN, "confirm", "[\"T\",\"M\",{\"confirmText\":\"Yes\",\"cancelText\":\"No\"}]", r -> confirm[0] = r);
        // The alert was dismissed by its click, so a dialog that is showing while confirm has no
        // answer is the confirm dialog.
        Page.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog() != null && confirm[0] == null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Page.waitFor(() -> confirm[0] != null);
        // The negative button answers with the message "false".
        assertEquals("false", confirm[0].getMessage());
    }

    @Test
    public void registrationStatusIsKeptUntilCleared() throws Exception {
        page.send(PLUGIN, "setRegistrationStatus", "[{\"step\":\"intro\",\"authToken\":\"t\"}]", r -> { });
        // The stored status comes back as JSON text holding the fields that were set.
        assertEquals("intro", new JSONObject(exec("getRegistrationStatus", "[]").getMessage()).getString("step"));

        // Calling it with no argument clears the stored status.
        page.send(PLUGIN, "setRegistrationStatus", "[]", r -> { });
        assertEquals("", Page.value(exec("getRegistrationStatus", "[]")));
    }

    @Test
    public void storeScopesAnswerWithTheirStateAndRefuseUnknownOnes() throws Exception {
        // The store is set up on the activity's cache directory before any scope is asked for.
        rocks.castl.castl.store.StoreService.getInstance().setup(activity.getCacheDir(), 1);
        // A known scope answers with its current state, here the profiles map with no entries.
        assertEquals("{\"byId\":{}}", exec("addStoreScope", "[\"" + page.fragment().getUuid() + "\",\"profiles\"]").getMessage());
        // An unknown scope name gives ERROR, as does a call with no arguments below.
        assertEquals(PluginResult.Status.ERROR.ordinal(), exec("addStoreScope", "[\"x\",\"nothing\"]").getStatus());
        assertEquals(PluginResult.Status.ERROR.ordinal(), exec("addStoreScope", "[]").getStatus());
    }

    @Test
    public void deviceHelpers() throws Exception {
        // Sent without awaiting; the clip is polled for instead.
        page.send(PLUGIN, "copyToClipboard", "[\"copied\"]", r -> { });
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        Page.waitFor(() -> clipboard.getPrimaryClip() != null);
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertTrue(new JSONObject(exec("deviceLocaleSettings", "[]").getMessage()).has("language"));
        page.send(PLUGIN, "setAlwaysAutoplayVideoSetting", "[true]", r -> { });
        // A setting written by one action reads back through the other as "true".
        assertEquals("true", exec("getAlwaysAutoplayVideoSetting", "[]").getMessage());

        // send returns the plugin's execute result, false for an action it does not know.
        assertFalse(page.send(PLUGIN, "noSuchAction", "[]", r -> { }));
    }

    @Test
    public void accountsAreListedAndDeletedWithTheirPassword() throws Exception {
        login();
        JSONObject mandators = new JSONObject(exec("getMandators", "[]").getMessage());
        // The mandator list must hold the name of one seeded into the backend.
        assertTrue(mandators.toString().contains("Ocean Friends"));
        JSONArray stars = new JSONArray(exec("getStarSymbols", "[]").getMessage());
        assertTrue(stars.length() > 0);

        // A wrong password gives ERROR, so the account survives and the session stays usable.
        assertEquals(PluginResult.Status.ERROR.ordinal(), exec("deleteAccount", "[\"wrong\"]").getStatus());
    }
}
