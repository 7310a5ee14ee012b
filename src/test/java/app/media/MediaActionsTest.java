/*
 * Tests the plugin's media actions as the main screen's web page calls them through Page. Each
 * test gets a fresh backend and a logged-in MainScreen. Camera and storage permissions are
 * granted, and the jpg and mp4 MIME types are registered. Screens the app starts for a result,
 * such as the gallery, crop and photo-editor screens, are taken from the ShadowActivity queues.
 * Their results are fed back with receiveResult, so a test plays the part of the other app. exec
 * gives an action's result at once, while send captures a later callback in a one-element array.
 * Native graphics mode lets bitmaps encode and decode for real, so sizes and pixels can be
 * checked.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.dsphotoeditor.sdk.activity.DsPhotoEditorActivity;
import com.yalantis.ucrop.UCropActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rocks.castl.castl.MainActivity;
import rocks.castl.castl.R;
import rocks.castl.castl.Servers;
import rocks.castl.castl.cordova.Page;
import stubs.backend.BackendServer;

/**
 * The media actions of the plugin as the web page calls them, on the main screen's page:
 * choosing, editing, uploading, sharing, loading an image and playing a sound.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaActionsTest {

    private static final String PLUGIN = "CastlCordovaPlugin";
    private MainActivity activity;
    private Page page;
    private BackendServer backend;

    /**
     * Runs before every test, which each need the page and the backend this sets up.
     */
    @Before
    public void start() throws Exception {
        backend = Servers.backend();
        MainScreen main = MainScreen.start("anna@castl.example", "stars4anna");
        activity = main.activity;
        page = main.page;
        // FileProvider keeps its path roots in a static cache. Clearing it makes getUriForFile
        // resolve against this test's application directories, not ones cached by an earlier test.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // The shadow MimeTypeMap starts empty, so the app would find no type for these file
        // extensions without these mappings.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
    }

    /**
     * Returns the action's immediate result.
     */
    private PluginResult exec(String action, String args) throws Exception {
        return page.exec(PLUGIN, action, args);
    }

    /**
     * The array stays null until the plugin calls back, so a null after idling shows that no
     * answer was sent.
     */
    private PluginResult[] send(String action, String args) throws Exception {
        PluginResult[] result = new PluginResult[1];
        page.send(PLUGIN, action, args, r -> result[0] = r);
        return result;
    }

    private ShadowActivity.IntentForResult startedForResult() {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Waits until the app has started an activity for a result, and removes that entry from
        // the queue.
        Page.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    private Intent lastStarted() {
        Intent last = null;
        // Drains the queue of plain starts and returns the last one, or null when nothing was
        // started.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) last = next;
        return last;
    }

    private static byte[] picture(int width, int height, Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid colour, so any size compresses cleanly and decodes back at the same size.
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    /** A file the camera recorded, under the FileProvider's recorded_media. */
    private Uri recorded(String name, byte[] data) throws Exception {
        // The file must sit under the FileProvider's recorded_media root in the external cache.
        // Otherwise getUriForFile throws IllegalArgumentException.
        File file = new File(activity.getExternalCacheDir(), "recorded_media/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return FileProvider.getUriForFile(activity, "rocks.castl.castl.fileprovider", file);
    }

    /** Polls the task as the page does until it is no longer in progress; the progress values seen. */
    private List<JSONObject> uploaded(String task) {
        List<JSONObject> seen = new ArrayList<>();
        // Each poll calls getUploadTaskProgress once and keeps its JSON. Polling stops at the
        // first status other than "progress", so the last entry is the task's final state.
        Page.waitFor(() -> {
            try {
                seen.add(new JSONObject(exec("getUploadTaskProgress", "[\"" + task + "\"]").getMessage()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return !"progress".equals(seen.get(seen.size() - 1).optString("status"));
        });
        return seen;
    }

    /** Runs the crop screen the intent opens, taps its tick and hands its result back. */
    private void crop(Intent cropping) {
        // The real crop activity is built with the app's intent and driven until it finishes.
        UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, cropping).setup().get();
        Toolbar bar = crop.findViewById(R.id.toolbar);
        Page.waitFor(() -> bar.findViewById(R.id.menu_crop) != null && bar.findViewById(R.id.menu_crop).isShown());
        assertTrue(bar.findViewById(R.id.menu_crop).performClick());
        Page.waitFor(crop::isFinishing);
        // The crop screen's result code and intent are handed to the main activity as the answer
        // to the original request.
        shadowOf(activity).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    private static byte[] served(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void chooseMediaGivesThePageTheGalleryPictureAndNothingOnCancel() throws Exception {
        Uri gallery = Uri.parse("content://com.google.android.apps.photos.contentprovider/0/1/42");
        // Registers the JPEG bytes at a gallery-style content URI, so the app reads them when it
        // opens the URI.
        shadowOf(activity.getContentResolver()).registerInputStream(gallery, new ByteArrayInputStream(picture(40, 30, Bitmap.CompressFormat.JPEG)));

        PluginResult[] chosen = send("chooseMedia", "[{\"source\":\"library\",\"type\":\"image\"}]");
        // Answers the app's gallery request with the registered URI, as a picker would.
        shadowOf(activity).receiveResult(startedForResult().intent, Activity.RESULT_OK, new Intent().setData(gallery));
        Page.waitFor(() -> chosen[0] != null);
        JSONObject asset = new JSONArray(chosen[0].getMessage()).getJSONObject(0);
        assertEquals(gallery.toString(), asset.getString("identifier"));
        // The preview is a data URI that starts with the JPEG prefix.
        assertTrue(asset.getJSONObject("preview").getString("data").startsWith(ImageCodec.JPEG_PREFIX));

        PluginResult[] cancelled = send("chooseMedia", "[{\"source\":\"library\",\"type\":\"image\"}]");
        // A cancelled pick gets no callback, even after the main looper has been idled.
        shadowOf(activity).receiveResult(startedForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(cancelled[0]);
    }

    @Test
    public void chooseMediaWithEnforceSquareGivesThePageTheSquareCropOfTheGalleryPicture() throws Exception {
        Uri gallery = Uri.parse("content://com.google.android.apps.photos.contentprovider/0/1/43");
        shadowOf(activity.getContentResolver()).registerInputStream(gallery, new ByteArrayInputStream(picture(400, 300, Bitmap.CompressFormat.JPEG)));

        // enforce_square sends the chosen picture through the crop screen before the page gets it.
        PluginResult[] chosen = send("chooseMedia", "[{\"source\":\"library\",\"type\":\"image\",\"postProcessing\":[\"enforce_square\"]}]");
        shadowOf(activity).receiveResult(startedForResult().intent, Activity.RESULT_OK, new Intent().setData(gallery));
        Intent cropping = startedForResult().intent;
        assertEquals(UCropActivity.class.getName(), cropping.getComponent().getClassName());
        crop(cropping);

        Page.waitFor(() -> chosen[0] != null);
        JSONObject asset = new JSONArray(chosen[0].getMessage()).getJSONObject(0);
        Uri cropped = Uri.parse(asset.getString("identifier"));
        // The crop result is written to ucrop.jpg in the external cache.
        assertEquals(new File(activity.getExternalCacheDir(), "ucrop.jpg").getPath(), cropped.getPath());
        Bitmap square = BitmapFactory.decodeFile(cropped.getPath());
        // A 400 by 300 picture is cropped to its shorter side, giving 300 by 300.
        assertEquals(300, square.getWidth());
        assertEquals(300, square.getHeight());
    }

    @Test
    public void editMediaAssetReturnsWhatThePhotoEditorGivesBack() throws Exception {
        Uri photo = recorded("edit.jpg", picture(40, 30, Bitmap.CompressFormat.JPEG));

        PluginResult[] edited = send("editMediaAsset", "[\"" + photo + "\"]");
        Intent editing = startedForResult().intent;
        assertEquals(DsPhotoEditorActivity.class.getName(), editing.getComponent().getClassName());
        // The editor is run with the app's intent, and its result goes back unchanged, with no
        // edit made. The identifier that comes back is the URI that was sent.
        Activity editor = Robolectric.buildActivity(DsPhotoEditorActivity.class, editing).setup().get();
        shadowOf(activity).receiveResult(editing, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        Page.waitFor(() -> edited[0] != null);
        assertEquals(photo.toString(), new JSONObject(edited[0].getMessage()).getString("identifier"));
    }

    @Test
    public void anImageUploadReachesTheServerReEncodedWithItsChecksum() throws Exception {
        // The preference holds a string. An image upload size of 64 scales the 200 by 100 picture
        // to 64 wide and, keeping the ratio, 100 × 64 / 200 = 32 high.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("image_upload_size", "64").apply();
        byte[] jpeg = picture(200, 100, Bitmap.CompressFormat.JPEG);
        Uri photo = recorded("photo.jpg", jpeg);
        // The checksum is taken from the file as recorded, before any re-encoding.
        String checksum = (String) Page.value(exec("mediaAssetChecksum", "[\"" + photo + "\"]"));
        // a picture shorter than the 8192 bytes read is hashed as it is
        assertTrue(jpeg.length < 8192);
        // %032x zero-pads the MD5 to 32 hex digits.
        assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(jpeg))), checksum);

        // uploadMediaToEndpoint returns a task id at once, and the upload runs on while it is
        // polled.
        String task = (String) Page.value(exec("uploadMediaToEndpoint", "[\"" + photo + "\",\"/apiv1/profiles/101/albums/11/medias\"]"));
        List<JSONObject> seen = uploaded(task);

        JSONObject done = seen.get(seen.size() - 1);
        assertEquals("finished", done.getString("status"));
        assertEquals(1.0, done.getDouble("progress"), 0);
        JSONObject media = done.getJSONObject("response");
        // The server keeps the checksum of the original bytes, while the picture it stores has the
        // scaled size.
        assertEquals(checksum, media.getString("checksum"));
        Bitmap stored = BitmapFactory.decodeStream(new URL(media.getJSONObject("urls").getString("original")).openStream());
        assertEquals(64, stored.getWidth());
        assertEquals(32, stored.getHeight());
    }

    @Test
    public void anUploadCutOffByTheNetworkEndsInError() throws Exception {
        Uri photo = recorded("lost.jpg", picture(20, 10, Bitmap.CompressFormat.JPEG));
        // The backend is stopped before the upload begins, so the request cannot reach the server.
        backend.stop();

        String task = (String) Page.value(exec("uploadMediaToEndpoint", "[\"" + photo + "\",\"/apiv1/profiles/101/albums/11/medias\"]"));
        List<JSONObject> seen = uploaded(task);
        assertEquals("error", seen.get(seen.size() - 1).getString("status"));
    }

    @Test
    public void aVideoUploadGoesThroughFfmpeg() throws Exception {
        File clip = new File(activity.getCacheDir(), "clip.mp4");
        // Needs ffmpeg on the PATH. It generates a one-second 320 by 240 test clip at 25 fps and
        // requires exit code 0.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=320x240:rate=25",
                "-pix_fmt", "yuv420p", "-y", clip.getPath()).inheritIO().start().waitFor());
        Uri video = recorded("clip.mp4", java.nio.file.Files.readAllBytes(clip.toPath()));

        // A video goes through the same upload action and polling as an image.
        String task = (String) Page.value(exec("uploadMediaToEndpoint", "[\"" + video + "\",\"/apiv1/profiles/101/albums/11/medias\"]"));
        List<JSONObject> seen = uploaded(task);

        JSONObject done = seen.get(seen.size() - 1);
        assertEquals("finished", done.getString("status"));
        JSONObject media = done.getJSONObject("response");
        assertEquals("video", media.getString("type"));
        File stored = new File(activity.getCacheDir(), "stored.mp4");
        java.nio.file.Files.write(stored.toPath(), served(media.getJSONObject("urls").getString("mp4")));
        // Probes the first video stream of the file as served and prints its height and frame rate
        // as "height,rate".
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=height,r_frame_rate",
                "-of", "csv=p=0", stored.getPath()).start();
        // The served video is 720 high at 24 fps, unlike the 240 at 25 fps clip sent, so it was
        // re-encoded before being served.
        assertEquals("720,24/1", new String(probe.getInputStream().readAllBytes()).trim());
    }

    @Test
    public void loadImageGivesTheServedPictureAsADataUri() throws Exception {
        String url = System.getProperty("castl.service.url") + "/media/5001";
        // Fetches the image twice, once for the bytes and once for their length, and keeps the
        // decoded picture to compare against.
        Bitmap servedPicture = BitmapFactory.decodeByteArray(served(url), 0, served(url).length);

        String dataUri = (String) Page.value(exec("loadImage", "[\"" + url + "\"]"));

        assertTrue(dataUri.startsWith(ImageCodec.JPEG_PREFIX));
        // The part after the JPEG prefix is Base64. Decoding it must give a picture the same size
        // as the one the server sends.
        byte[] bytes = Base64.decode(dataUri.substring(ImageCodec.JPEG_PREFIX.length()), Base64.DEFAULT);
        Bitmap loaded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(servedPicture.getWidth(), loaded.getWidth());
        assertEquals(servedPicture.getHeight(), loaded.getHeight());
    }

    @Test
    public void showShareSheetSharesTextAndTheRenderedChallengeImage() throws Exception {
        exec("showShareSheet", "[{\"text\":\"Join me on Castl\"}]");
        // With text only, the share goes through a system chooser that wraps an intent carrying
        // the text as EXTRA_TEXT.
        Intent chooser = lastStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Join me on Castl", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // A square PNG, sent as a data URI in the image field.
        String square = ImageCodec.PNG_PREFIX + Base64.encodeToString(picture(100, 100, Bitmap.CompressFormat.PNG), Base64.NO_WRAP);
        exec("showShareSheet", "[{\"image\":\"" + square + "\",\"app\":\"instagram\",\"context\":\"challenge\","
                + "\"contextConfig\":{\"shareType\":\"clancode\",\"hashtag\":\"sunrise\",\"promoCode\":\"CASTL1\",\"promoStars\":\"50\"}}]");

        // With a target app named, the share intent is addressed to that app's package, and the
        // image it carries is rendered at 1080 by 1080.
        Intent instagram = lastStarted();
        assertEquals("com.instagram.android", instagram.getPackage());
        Uri image = instagram.getParcelableExtra(Intent.EXTRA_STREAM);
        Bitmap shared = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(image));
        assertEquals(1080, shared.getWidth());
        assertEquals(1080, shared.getHeight());

        // A wide image goes to the crop screen first and is shared once, cropped and rendered.
        String wide = ImageCodec.PNG_PREFIX + Base64.encodeToString(picture(200, 100, Bitmap.CompressFormat.PNG), Base64.NO_WRAP);
        exec("showShareSheet", "[{\"image\":\"" + wide + "\",\"app\":\"instagram\",\"context\":\"challenge\","
                + "\"contextConfig\":{\"shareType\":\"clancode\",\"hashtag\":\"sunrise\",\"promoCode\":\"CASTL1\",\"promoStars\":\"50\"}}]");
        // The crop screen is started for a result. The same start also shows among the plain
        // starts, and draining them here leaves only the later share intent for the next
        // lastStarted.
        Intent cropping = startedForResult().intent;
        assertEquals(UCropActivity.class.getName(), lastStarted().getComponent().getClassName());
        crop(cropping);
        Intent cropped = lastStarted();
        assertEquals("com.instagram.android", cropped.getPackage());
        // After the crop, exactly one share intent is sent, and its image is 1080 wide.
        assertEquals(1080, BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(cropped.getParcelableExtra(Intent.EXTRA_STREAM))).getWidth());
    }

    @Test
    public void playSoundVibratesForAnAlert() throws Exception {
        // Every sound the media player shadow loads reports a 100 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));

        page.send(PLUGIN, "playSound", "[\"star_click\",{\"type\":\"alert\"}]", r -> { });

        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // For an alert, the vibration lasts as long as the sound's duration, 100 ms.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
    }
}
