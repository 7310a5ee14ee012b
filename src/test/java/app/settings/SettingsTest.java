/*
 * Runs two checks: one on the settings screen and one on the device settings that the page's
 * plugin reports. The first opens PreferencesActivity and writes quality values into the default
 * SharedPreferences while the screen is open. It then reads them back and clicks the log entry,
 * which must start a chooser. The second builds LoginActivity, finds its Page, and calls the
 * plugin through exec, whose result message is compared, and send, whose callback is ignored here.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rocks.castl.castl.Servers;
import rocks.castl.castl.cordova.Page;
import rocks.castl.castl.login.LoginActivity;
import rocks.castl.castl.ui.preferences.PreferencesActivity;

/** The upload settings and the device settings the page reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The plugin's service name, passed on every exec and send.
     */
    private static final String PLUGIN = "CastlCordovaPlugin";
    /**
     * The app's default preferences; the asserts show the open screen correcting values written
     * here.
     */
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void start() throws Exception {
        Servers.backend();
    }

    @Test
    public void theSettingsScreenKeepsQualitiesInRangeAndSharesTheLog() {
        PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // The screen must not close itself during setup.
        assertFalse(screen.isFinishing());
        // commit() rather than apply(), so the write has finished before the value is read back.
        settings.edit().putString("jpeg_compression", "150").commit();
        settings.edit().putString("image_upload_size", "1024").commit();
        // 150 is out of range and reads back as 80; 1024 is kept as written.
        assertEquals("80", settings.getString("jpeg_compression", null));
        assertEquals("1024", settings.getString("image_upload_size", null));

        SettingsFragment fragment = (SettingsFragment) screen.getSupportFragmentManager().findFragmentById(rocks.castl.castl.R.id.settings_container);
        fragment.findPreference("log").performClick();
        // The log entry's click must start a chooser intent, which is taken from the application's
        // list of started activities.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void deviceSettingsForThePage() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Page page = Page.find(activity);
        // Autoplay is off by default, and the setting sent next turns it on.
        assertEquals("false", page.exec(PLUGIN, "canAutoplayVideo", "[]").getMessage());
        page.send(PLUGIN, "setAlwaysAutoplayVideoSetting", "[true]", r -> { });
        assertEquals("true", page.exec(PLUGIN, "canAutoplayVideo", "[]").getMessage());

        // The test sets no memory figures: 0 MiB available makes CastlApp take the device as low spec.
        assertEquals("bottom", Page.value(page.exec(PLUGIN, "getPerformanceLevel", "[]")));
        assertEquals("true", page.exec(PLUGIN, "hasNotificationsEnabled", "[]").getMessage());
        page.send(PLUGIN, "gotoNotificationSettings", "[]", r -> { });
        Intent settingsScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The notification settings intent must name this app's package in EXTRA_APP_PACKAGE.
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, settingsScreen.getAction());
        assertEquals(activity.getPackageName(), settingsScreen.getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE));
    }
}
