package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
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

/** The upload settings and the device settings the page reads (jobs 22, 64). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String PLUGIN = "CastlCordovaPlugin";
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private LoginActivity activity;
    private Page page;

    @Before
    public void start() throws Exception {
        Servers.backend();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        page = Page.find(activity);
    }

    @Test
    public void theUploadUsesTheJpegCompressionTheSettingsHold() throws Exception {
        page.exec(PLUGIN, "login", "[\"anna@castl.example\",\"stars4anna\"]");
        Bitmap noise = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) for (int y = 0; y < 200; y++) noise.setPixel(x, y, Color.rgb(x * 7 % 256, y * 13 % 256, (x * y) % 256));
        File photo = new File(activity.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            noise.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }

        settings.edit().putString("jpeg_compression", "5").commit();
        int low = uploadedSize(photo);
        settings.edit().putString("jpeg_compression", "100").commit();
        int high = uploadedSize(photo);

        assertTrue(low + " < " + high, low < high);
    }

    private int uploadedSize(File photo) throws Exception {
        String task = Page.value(page.exec(PLUGIN, "uploadMediaToEndpoint",
                "[\"file://" + photo.getPath() + "\",\"/apiv1/profiles/101/albums/5/medias\"]")).toString();
        JSONObject[] progress = new JSONObject[1];
        Page.waitFor(() -> {
            try {
                progress[0] = new JSONObject(page.exec(PLUGIN, "getUploadTaskProgress", "[\"" + task + "\"]").getMessage());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return "error".equals(progress[0].optString("status")) || progress[0].has("response");
        });
        assertEquals(progress[0].toString(), "finished", progress[0].getString("status"));
        try (InputStream in = new URL(progress[0].getJSONObject("response").getJSONObject("urls").getString("original")).openStream()) {
            return in.readAllBytes().length;
        }
    }

    @Test
    public void theSettingsScreenKeepsQualitiesInRangeAndSharesTheLog() {
        PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        settings.edit().putString("jpeg_compression", "150").commit();
        settings.edit().putString("image_upload_size", "1024").commit();
        assertEquals("80", settings.getString("jpeg_compression", null));
        assertEquals("1024", settings.getString("image_upload_size", null));

        SettingsFragment fragment = (SettingsFragment) screen.getSupportFragmentManager().findFragmentById(rocks.castl.castl.R.id.settings_container);
        fragment.findPreference("log").performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void deviceSettingsForThePage() throws Exception {
        assertEquals("false", page.exec(PLUGIN, "canAutoplayVideo", "[]").getMessage());
        page.send(PLUGIN, "setAlwaysAutoplayVideoSetting", "[true]", r -> { });
        assertEquals("true", page.exec(PLUGIN, "canAutoplayVideo", "[]").getMessage());

        assertTrue(Page.value(page.exec(PLUGIN, "getPerformanceLevel", "[]")).toString().matches("top|bottom"));
        assertEquals("true", page.exec(PLUGIN, "hasNotificationsEnabled", "[]").getMessage());
        page.send(PLUGIN, "gotoNotificationSettings", "[]", r -> { });
        Intent settingsScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, settingsScreen.getAction());
        assertEquals(activity.getPackageName(), settingsScreen.getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE));
    }
}
