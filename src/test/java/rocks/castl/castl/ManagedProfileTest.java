package rocks.castl.castl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonArray;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.feed.Rest;
import app.media.MainScreen;
import stubs.backend.BackendServer;

/**
 * Anna manages the NGO Ocean Friends (201). A page selects it as the profile to act for and
 * the pages hear of it. The client's own castl-profile stays the logged-in profile (nothing native
 * changes it after the login); a page's call for the NGO names it, the client keeps that header and
 * the server acts for the NGO.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagedProfileTest {

    private static final String PLUGIN = "CastlCordovaPlugin";

    @Test
    public void aPageSwitchesToTheManagedNgo() throws Exception {
        BackendServer backend = Servers.backend();
        MainScreen main = MainScreen.start("anna@castl.example", "stars4anna");

        main.page.exec(PLUGIN, "setMandatorsSelectedProfileId", "[201]");

        // the pages are told at once (before any timer of theirs is due)
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.page.lastScript().contains("mandatorsChangedNotification"));
        assertTrue(main.page.lastScript().contains("\"selectedProfileId\":201"));
        assertEquals(201, new JSONObject(main.page.exec(PLUGIN, "getMandators", "[]").getMessage()).getLong("selectedProfileId"));

        main.page.exec(PLUGIN, "restRequest", "[{\"url\":\"" + System.getProperty("castl.service.url") + "/apiv1/comments/post/1001\","
                + "\"method\":\"POST\",\"params\":{\"articles\":{\"comment\":{\"text\":\"Thanks from the ocean\"}}},\"headers\":{\"castl-profile\":\"201\"}}]");
        assertEquals("201", backend.lastHeaders("/apiv1/comments/post/1001").getFirst("castl-profile"));
        JsonArray comments = Rest.get("anna@castl.example", "stars4anna", "/apiv1/comments/post/1001").getAsJsonArray();
        assertEquals(201, comments.get(comments.size() - 1).getAsJsonObject().getAsJsonObject("profile").get("id").getAsLong());
    }
}
