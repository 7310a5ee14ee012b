package app.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.media.MainScreen;
import rocks.castl.castl.Servers;
import rocks.castl.castl.cordova.Page;
import rocks.castl.castl.login.LoginActivity;
import rocks.castl.castl.ui.preferences.PreferencesActivity;

/** The upload settings and the device settings the page reads (jobs 22, 53, 64). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String PLUGIN = "CastlCordovaPlugin";
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void start() throws Exception {
        Servers.backend();
    }

    /** A small picture with detail, encoded at the given JPEG quality. */
    private static byte[] jpeg(int quality) {
        Bitmap picture = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 48; x++) for (int y = 0; y < 32; y++) picture.setPixel(x, y, Color.rgb(x * 37 % 256, y * 53 % 256, x * y * 11 % 256));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /** The JPEG's quantisation tables (its DQT segments), which the encoder derives from the quality alone. */
    private static byte[] quantisation(byte[] jpeg) {
        ByteArrayOutputStream tables = new ByteArrayOutputStream();
        for (int at = 2; at + 4 <= jpeg.length && (jpeg[at + 1] & 0xff) != 0xda; ) {
            int length = (jpeg[at + 2] & 0xff) << 8 | jpeg[at + 3] & 0xff;
            if ((jpeg[at + 1] & 0xff) == 0xdb) tables.write(jpeg, at + 4, length - 2);
            at += 2 + length;
        }
        return tables.toByteArray();
    }

    /** In native graphics, as the JPEG codec is real only there. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theUploadUsesTheJpegCompressionTheSettingsHold() throws Exception {
        MainScreen main = MainScreen.start("anna@castl.example", "stars4anna");
        PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) screen.getSupportFragmentManager().findFragmentById(rocks.castl.castl.R.id.settings_container);
        ((EditTextPreference) fragment.findPreference("jpeg_compression")).setText("35");
        File photo = new File(main.activity.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg(100));
        }

        String task = (String) Page.value(main.page.exec(PLUGIN, "uploadMediaToEndpoint",
                "[\"file://" + photo.getPath() + "\",\"/apiv1/profiles/101/albums/11/medias\"]"));
        JSONObject[] progress = new JSONObject[1];
        Page.waitFor(() -> {
            try {
                progress[0] = new JSONObject(main.page.exec(PLUGIN, "getUploadTaskProgress", "[\"" + task + "\"]").getMessage());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return !"progress".equals(progress[0].optString("status"));
        });
        assertEquals(progress[0].toString(), "finished", progress[0].getString("status"));
        byte[] received;
        try (InputStream in = new URL(progress[0].getJSONObject("response").getJSONObject("urls").getString("original")).openStream()) {
            received = in.readAllBytes();
        }

        assertArrayEquals(quantisation(jpeg(35)), quantisation(received));
        assertFalse(Arrays.equals(quantisation(jpeg(70)), quantisation(received)));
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
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Page page = Page.find(activity);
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
