/*
 * Drives the media viewer end to end: each test signs in through MainScreen, asks the page's
 * plugin to run openMediaView with an album, post or item-list config, then builds the activity
 * the page started from that activity's own intent. Actions go through the viewer's views and
 * menu. Their effect is checked by reading the backend directly over HTTP with the client's auth
 * token, polling with Page.waitFor until the server agrees. Each test sets `main` before calling
 * `open`, because `open` reads the page and activity from it.
 */
package rocks.castl.castl.mediaviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import app.media.MainScreen;
import rocks.castl.castl.R;
import rocks.castl.castl.Servers;
import rocks.castl.castl.cordova.Page;
import rocks.castl.castl.restclient.CastlRestClient;

/**
 * The media viewer as the page's openMediaView opens it: an album, a post or given items, with
 * stars on the shown picture and the menu's actions.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaViewerTest {

    /**
     * Read from a system property, so `server(path)` appends each path to whatever service URL the
     * test run is given.
     */
    private static final String BASE = System.getProperty("castl.service.url");
    private MainScreen main;

    /**
     * Runs before every test, ahead of the MainScreen.start call in each test body.
     */
    @Before
    public void backend() throws Exception {
        Servers.backend();
    }

    /**
     * The plugin arguments are a JSON array of the page fragment's uuid followed by the config
     * object. The started activity must carry request code 667, and its intent is replayed into a
     * fresh Robolectric controller that is set up fully.
     */
    private ActivityController<MediaViewerActivity> open(String config) throws Exception {
        main.page.exec("CastlCordovaPlugin", "openMediaView", "[\"" + main.page.fragment().getUuid() + "\"," + config + "]");
        // A one-element array lets the lambda below store the started intent, since a lambda can
        // only capture effectively final locals.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        Page.waitFor(() -> (started[0] = shadowOf(main.activity).getNextStartedActivityForResult()) != null);
        assertEquals(667, started[0].requestCode);
        ActivityController<MediaViewerActivity> viewer = Robolectric.buildActivity(MediaViewerActivity.class, started[0].intent).setup();
        // Returns only once the pager has an adapter, so callers never see a viewer whose pager is
        // still empty.
        Page.waitFor(() -> ((ViewPager) viewer.get().findViewById(R.id.pager)).getAdapter() != null);
        return viewer;
    }

    /** What the server holds now, as the signed-in account reads it. */
    private static JsonObject server(String path) {
        try {
            HttpURLConnection get = (HttpURLConnection) new URL(BASE + path).openConnection();
            get.setRequestProperty("authentication-token", CastlRestClient.getAuthToken());
            try (InputStreamReader body = new InputStreamReader(get.getInputStream())) {
                return JsonParser.parseReader(body).getAsJsonObject();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void aStarOnAPictureMovesTheBalanceAndARefusedOneRollsBack() throws Exception {
        main = MainScreen.start("ben@castl.example", "rockit");
        // Opens index 0 of a one-item album. Before any click the star label shows the bare count
        // "5".
        MediaViewerActivity viewer = open("{\"album\":{\"profileId\":101,\"albumId\":11,\"total\":1,\"initialIndex\":0}}").get();
        TextView star = viewer.findViewById(R.id.star);
        assertEquals("5", star.getText().toString());

        // One click must raise media 5001's server count from 5 to 6 and bring profile 102's
        // star_count to 59. The label then shows "6 (6)".
        star.performClick();
        Page.waitFor(() -> server("/apiv1/profiles/102").get("star_count").getAsLong() == 59);
        assertEquals(6, server("/apiv1/profiles/101/albums/11/medias/5001").get("star_count").getAsLong());
        assertEquals("6 (6)", star.getText().toString());

        // the rest of the balance goes elsewhere, so the server refuses the next star
        main.page.exec("CastlCordovaPlugin", "restRequest", "[{\"url\":\"" + BASE + "/apiv1/stars/add\",\"method\":\"PATCH\","
                + "\"params\":{\"resource\":\"post\",\"resource_id\":1001,\"stars\":{\"star\":59}}}]");
        // The label jumps to "7 (7)" at once, before the server answers. After the refusal it
        // returns to "6 (6)", a toast shows transfer_limit_exceeded, and the server still holds 6.
        star.performClick();
        assertEquals("7 (7)", star.getText().toString());
        Page.waitFor(() -> "6 (6)".equals(star.getText().toString()));
        assertEquals(viewer.getString(R.string.transfer_limit_exceeded), ShadowToast.getTextOfLatestToast());
        assertEquals(6, server("/apiv1/profiles/101/albums/11/medias/5001").get("star_count").getAsLong());
    }

    @Test
    public void aPostsPictureBecomesTheProfileAndTheMainPicture() throws Exception {
        main = MainScreen.start("anna@castl.example", "stars4anna");
        MediaViewerActivity viewer = open("{\"post\":{\"postId\":1001,\"profileId\":101,\"total\":1}}").get();

        // Both menu actions fire back to back without waiting, so the check below accepts either
        // order of arrival as long as both ids end at 5001.
        shadowOf(viewer).clickMenuItem(R.id.set_as_profile_pic);
        shadowOf(viewer).clickMenuItem(R.id.set_as_main_pic);

        Page.waitFor(() -> server("/apiv1/profiles/101").getAsJsonObject("profilepic").get("id").getAsLong() == 5001
                && server("/apiv1/profiles/101").getAsJsonObject("mainpic").get("id").getAsLong() == 5001);
    }

    @Test
    public void givenItemsAreSavedAndTheirDeletionIsAskedOfThePage() throws Exception {
        main = MainScreen.start("anna@castl.example", "stars4anna");
        // Granted up front so save_picture can hand the file to DownloadManager.
        shadowOf(main.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The server's own JSON for media 5001 is embedded verbatim as the single entry of the
        // items array.
        JsonObject item = server("/apiv1/profiles/101/albums/11/medias/5001");
        ActivityController<MediaViewerActivity> opened = open("{\"mediaItems\":{\"items\":[" + item + "],\"initialIndex\":0}}");
        // turned, the viewer shows its item in views of the new activity
        opened.recreate();
        MediaViewerActivity viewer = opened.get();
        ViewPager pager = viewer.findViewById(R.id.pager);
        // The pager's context must be the recreated activity, which shows the views were rebuilt
        // rather than kept from the destroyed instance.
        assertSame(viewer, pager.getContext());
        assertEquals(1, pager.getAdapter().getCount());

        shadowOf(viewer).clickMenuItem(R.id.save_picture);
        DownloadManager downloads = (DownloadManager) viewer.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one download is queued, and its URI is the item's urls.original.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(item.getAsJsonObject("urls").get("original").getAsString(), shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());

        shadowOf(viewer).clickMenuItem(R.id.delete_picture);
        // Deleting closes the viewer at once, and the page later runs a script naming
        // notificationHandler and 5001. lastScript is null-checked because no script may have run
        // yet.
        assertTrue(viewer.isFinishing());
        Page.waitFor(() -> main.page.lastScript() != null && main.page.lastScript().contains("notificationHandler")
                && main.page.lastScript().contains("5001"));
    }
}
