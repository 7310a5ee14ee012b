package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.feed.adapter.StageAdapter;
import app.feed.adapter.StageFragment;
import rocks.castl.castl.MainActivity;
import rocks.castl.castl.R;
import rocks.castl.castl.Servers;
import rocks.castl.castl.Session;
import rocks.castl.castl.cordova.Page;
import rocks.castl.castl.restclient.mobileapi.data.Post;
import stubs.backend.BackendServer;

/** Issue 10: the Stage tab's feed against the REST stand-in, as Anna uses it. */
@RunWith(RobolectricTestRunner.class)
public class StageFeedTest {

    private MainActivity main;
    private StageFragment stage;
    private RecyclerView list;

    @Before
    public void freshBackend() throws Exception {
        Servers.backend();
    }

    private void openStage(String email, String password) throws Exception {
        main = Session.main(email, password).get();
        main.findViewById(R.id.tab_bar_stage).performClick();
        Page.waitFor(() -> (stage = (StageFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.STAGE_FRAGMENT)) != null
                && stage.getView() != null && (list = stage.getView().findViewById(R.id.posts)).getAdapter() != null
                && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
    }

    private long posts() {
        return stage.stageViewModel.getPosts().stream().filter(Objects::nonNull).count();
    }

    private int positionOf(long postId) {
        List<Post> posts = stage.stageViewModel.getPosts();
        for (int i = 0; i < posts.size(); i++) if (posts.get(i) != null && posts.get(i).getId() == postId) return i;
        return -1;
    }

    /** The row of a post, scrolled into view. */
    private View row(long postId) {
        int position = positionOf(postId);
        list.scrollToPosition(position);
        RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
        Page.waitFor(() -> (holder[0] = list.findViewHolderForAdapterPosition(position)) != null);
        return holder[0].itemView;
    }

    private static JsonObject post(long id) {
        return Rest.get("anna@castl.example", "stars4anna", "/mobile-api/posts/" + id).getAsJsonObject().getAsJsonObject("data");
    }

    private static long annasStars() {
        return Rest.get("anna@castl.example", "stars4anna", "/apiv1/ping").getAsJsonObject().get("star_count").getAsLong();
    }

    /** Opens a post's menu, picks the item with the title and confirms. */
    private void menu(long postId, int title) {
        row(postId).findViewById(R.id.post_menu).performClick();
        Ui.pick(main, main.getString(title));
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void aStarTapMovesTheStarsFromTheGiverToThePost() throws Exception {
        openStage("anna@castl.example", "stars4anna");
        View orbit = row(1006);
        orbit.findViewById(R.id.star).performClick();
        orbit.findViewById(R.id.star).performClick();

        Page.waitFor(() -> "2".contentEquals(((TextView) row(1006).findViewById(R.id.stars_count)).getText()));
        assertEquals(2, post(1006).getAsJsonObject("currencies").get("star_count_personal").getAsLong());
        assertEquals(248, annasStars());
    }

    @Test
    public void starsRefusedForWantOfBalanceLeaveThePostAsItWas() throws Exception {
        BackendServer backend = Servers.backend(seed -> seed.getAsJsonArray("profiles").get(0).getAsJsonObject().addProperty("star_count", 0));
        openStage("anna@castl.example", "stars4anna");
        row(1006).findViewById(R.id.star).performClick();
        Page.waitFor(() -> backend.lastHeaders("/apiv1/stars/add") != null);
        long until = System.currentTimeMillis() + 500;
        Page.waitFor(() -> System.currentTimeMillis() > until);

        assertEquals(0, post(1006).getAsJsonObject("currencies").get("star_count").getAsLong());
        assertEquals(0, annasStars());
        assertEquals("0", ((TextView) row(1006).findViewById(R.id.stars_count)).getText().toString());
    }

    @Test
    public void recommendingAPostFromItsMenuDoublesIt() throws Exception {
        openStage("anna@castl.example", "stars4anna");
        menu(1006, R.string.stage_menu_recommend);

        Page.waitFor(() -> !post(1006).get("star_double").isJsonNull());
        Page.waitFor(() -> stage.stageViewModel.getPosts().get(positionOf(1006)).getStarDouble() != null);
    }

    @Test
    public void deletingOwnPostFromItsMenuRemovesIt() throws Exception {
        openStage("anna@castl.example", "stars4anna");
        menu(1001, R.string.stage_delete_post_title);

        Page.waitFor(() -> positionOf(1001) == -1);
        assertNull(Rest.get("anna@castl.example", "stars4anna", "/mobile-api/posts/1001"));
    }

    @Test
    public void reportingAPostFromItsMenuHidesItFromTheReporter() throws Exception {
        openStage("anna@castl.example", "stars4anna");
        menu(1006, R.string.stage_menu_report);

        Page.waitFor(() -> positionOf(1006) == -1);
        assertNull(Rest.get("anna@castl.example", "stars4anna", "/mobile-api/posts/1006"));
    }

}
