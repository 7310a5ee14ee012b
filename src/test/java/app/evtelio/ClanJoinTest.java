/*
 * Runs the clan dialog that a clanless profile gets on its first main-screen start, clicking
 * through its steps view by view. Each outcome is checked against the server's record, not only
 * the UI. The helpers open the dialog and walk it to the confirm step. The tests then join a clan,
 * found one, or meet a refusal, and read the clan's chief back over REST.
 */
package app.evtelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.feed.Rest;
import rocks.castl.castl.MainActivity;
import rocks.castl.castl.R;
import rocks.castl.castl.Servers;
import rocks.castl.castl.Session;
import rocks.castl.castl.cordova.Page;

/** Joining a clan through the dialog a clanless profile gets, as Clara does. */
@RunWith(RobolectricTestRunner.class)
public class ClanJoinTest {

    private MainActivity main;
    private View dialog;

    @Before
    public void freshBackend() throws Exception {
        Servers.backend();
    }

    /**
     * Tells which step is on screen by the visibility of its view.
     */
    private static boolean shown(View root, int step) {
        return root.findViewById(step).getVisibility() == View.VISIBLE;
    }

    /** Clara's clan as the server keeps it: its chief's id, or null without one. */
    private static Long claraClanChief() {
        // Reads the clan with the test profile's credentials. There is no clan when the answer is
        // null.
        JsonElement galaxy = Rest.get("clara@castl.example", "galaxy7", "/apiv1/galaxy");
        return galaxy == null ? null : galaxy.getAsJsonObject().getAsJsonObject("parent_profile").get("id").getAsLong();
    }

    /** The dialog Clara gets at her first start. */
    private void openDialog() throws Exception {
        main = Session.main("clara@castl.example", "galaxy7").get();
        // The condition waits for the dialog fragment and its view, and stores that view in dialog
        // as it goes.
        Page.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(MainActivity.Companion.getTAG()) instanceof EvteLioDialog
                && (dialog = main.getSupportFragmentManager().findFragmentByTag(MainActivity.Companion.getTAG()).getView()) != null);
    }

    /** The dialog up to the step that asks to join Anna's clan; "Next" waits for a chosen profile. */
    private void chooseAnnasClan() throws Exception {
        openDialog();
        // Leaves the intro. On the search step, "Next" stays disabled until a result is picked.
        dialog.findViewById(R.id.ok_button).performClick();
        assertFalse(dialog.findViewById(R.id.step_2_button_2).isEnabled());
        ((EditText) dialog.findViewById(R.id.step_2_search)).setText("Anna");
        ListView results = dialog.findViewById(R.id.step_2_search_results);
        Page.waitFor(() -> results.getVisibility() == View.VISIBLE && results.getAdapter().getCount() > 0);
        // Picks the first search result.
        results.performItemClick(null, 0, 0);
        dialog.findViewById(R.id.step_2_button_2).performClick();
        assertTrue(shown(dialog, R.id.step_3));
        // The name is trimmed because the view's text may carry padding.
        assertEquals("Anna Berger", ((TextView) dialog.findViewById(R.id.step_3_profile_name)).getText().toString().trim());
    }

    @Test
    public void joiningPostsTheChosenChief() throws Exception {
        chooseAnnasClan();

        // Confirms the join on the third step.
        dialog.findViewById(R.id.step_3_button_1).performClick();

        Page.waitFor(() -> shown(dialog, R.id.step_4));
        // 101 is the id of the profile chosen in the search.
        assertEquals(Long.valueOf(101), claraClanChief());
    }

    @Test
    public void startingAnOwnClanMakesClaraItsChief() throws Exception {
        openDialog();
        // The own-clan path needs two clicks on the first step.
        dialog.findViewById(R.id.step_1_button_1).performClick();
        dialog.findViewById(R.id.step_1_a_step_1_button_1).performClick();

        Page.waitFor(() -> shown(dialog, R.id.step_5));
        // 103 is the test profile's own id, so it now heads its own clan.
        assertEquals(Long.valueOf(103), claraClanChief());
    }

    @Test
    public void aRefusedJoinShowsTheErrorOnTheSameStep() throws Exception {
        chooseAnnasClan();
        // meanwhile Clara joined Ben's clan elsewhere: the server refuses a second one
        assertEquals(200, Rest.send("clara@castl.example", "galaxy7", "POST", "/mobile-api/galaxy/members", "{\"member_profile_id\":103,\"parent_profile_id\":102}"));

        // This join is refused, because the profile now belongs to another clan.
        dialog.findViewById(R.id.step_3_button_1).performClick();

        // The refusal shows as the generic error toast.
        Page.waitFor(() -> main.getString(R.string.generic_error_content).equals(ShadowToast.getTextOfLatestToast()));
        // The dialog stays on the same step and stays attached, and the server keeps the earlier
        // chief, 102.
        assertTrue(shown(dialog, R.id.step_3));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(MainActivity.Companion.getTAG()).isAdded());
        assertEquals(Long.valueOf(102), claraClanChief());
    }
}
