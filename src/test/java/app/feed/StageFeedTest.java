/*
 * Robolectric tests of the Stage tab in MainActivity, run against a freshly seeded stub backend.
 * Each test logs in through Session, opens the tab and waits until the feed's RecyclerView shows
 * rows. It then taps, long-presses, drags or uses post menus through the Ui helpers. Results are
 * checked both in the fragment's view model and on the server through Rest, with the same
 * account's credentials. In the view model's post list, null entries are ad slots, so list indexes
 * double as adapter positions. The helpers rely on openStage having set main, stage and list
 * first.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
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

/** The Stage tab's feed against the REST stand-in, as Anna uses it. */
@RunWith(RobolectricTestRunner.class)
public class StageFeedTest {

    /**
     * Set by openStage; every helper below reads these three fields, so openStage must run first
     * in each test.
     */
    private MainActivity main;
    private StageFragment stage;
    private RecyclerView list;

    /**
     * Runs before each test. Tests that need other seed data call Servers.backend again with a
     * seed change before they open the stage.
     */
    @Before
    public void freshBackend() throws Exception {
        Servers.backend();
    }

    /**
     * The wait condition also assigns stage and list as it goes, so they are set to the views that
     * finally passed. It requires an adapter with items and laid-out children, which means the
     * first page has been loaded and drawn.
     */
    private void openStage(String email, String password) throws Exception {
        main = Session.main(email, password).get();
        main.findViewById(R.id.tab_bar_stage).performClick();
        Page.waitFor(() -> (stage = (StageFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.STAGE_FRAGMENT)) != null
                && stage.getView() != null && (list = stage.getView().findViewById(R.id.posts)).getAdapter() != null
                && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
    }

    /**
     * Null entries are ad slots, so they are filtered out and only real posts are counted.
     */
    private long posts() {
        return stage.stageViewModel.getPosts().stream().filter(Objects::nonNull).count();
    }

    /**
     * A linear scan over the view model's list, nulls included, so the index returned is the
     * adapter position. It returns -1 when the post is absent, which the delete and report tests
     * wait for.
     */
    private int positionOf(long postId) {
        List<Post> posts = stage.stageViewModel.getPosts();
        for (int i = 0; i < posts.size(); i++) if (posts.get(i) != null && posts.get(i).getId() == postId) return i;
        return -1;
    }

    /** The row of a post, scrolled into view. */
    private View row(long postId) {
        // A row off screen has no view holder. Scrolling and then waiting for the layout pass to
        // bind one is what makes findViewHolderForAdapterPosition non-null.
        int position = positionOf(postId);
        list.scrollToPosition(position);
        // A one-element array lets the lambda hand back the holder it found.
        RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
        Page.waitFor(() -> (holder[0] = list.findViewHolderForAdapterPosition(position)) != null);
        return holder[0].itemView;
    }

    private static JsonObject post(long id) {
        // Returns the "data" object of the post as the server keeps it now, reading through the
        // same account the app is logged in with.
        return Rest.get("anna@castl.example", "stars4anna", "/mobile-api/posts/" + id).getAsJsonObject().getAsJsonObject("data");
    }

    private static long annasStars() {
        // The account's own profile is id 101 in the seed, and its balance falls as stars are
        // given away.
        return Rest.stars("anna@castl.example", "stars4anna", 101);
    }

    /**
     * Stops the star overlay's animations: a one-frame star repeats with no delay, which keeps the
     * paused looper at one instant.
     */
    private void stillStars() {
        // Covers all eight star views of the overlay. Each must hold an AnimationDrawable, or the
        // cast fails.
        for (int id : new int[] {R.id.devil_star, R.id.love_star, R.id.wink_star, R.id.happy_star, R.id.basic_star, R.id.oh_star, R.id.cry_star, R.id.angry_star}) {
            ((AnimationDrawable) ((ImageView) stage.getView().findViewById(id)).getDrawable()).stop();
        }
    }

    /** Opens a post's menu, picks the item with the title and confirms. */
    private void menu(long postId, int title) {
        // Goes through the popup menu and then the confirmation dialog, so it suits only menu
        // items that ask for confirmation.
        row(postId).findViewById(R.id.post_menu).performClick();
        Ui.pick(main, main.getString(title));
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** Twenty more open posts by Nova, so that the timeline runs to three pages. */
    private static void tourDates(JsonObject seed) {
        // Adds ids 1100 to 1119 under profile 301. The created_at day goes from 28 down to 09
        // (zero-padded by %02d), so a smaller i is a newer post. With these, the timeline runs to
        // three pages.
        for (int i = 0; i < 20; i++) {
            JsonObject post = new JsonObject();
            post.addProperty("id", 1100 + i);
            post.addProperty("profile_id", 301);
            post.addProperty("text", "Tour date " + i);
            post.addProperty("created_at", String.format("2024-03-%02dT20:00:00+0000", 28 - i));
            seed.getAsJsonArray("posts").add(post);
        }
    }

    /** The ids of Anna's timeline as the stand-in serves it, page after page. */
    private static List<Long> annasTimeline() {
        List<Long> ids = new ArrayList<>();
        // Starts at page 1 and follows meta.next until the server sends JSON null. A page number
        // concatenates into the query as plain digits.
        for (JsonElement page = new JsonPrimitive(1); !page.isJsonNull(); ) {
            JsonObject answer = Rest.get("anna@castl.example", "stars4anna", "/mobile-api/posts/timeline/all?page=" + page).getAsJsonObject();
            answer.getAsJsonArray("data").forEach(post -> ids.add(post.getAsJsonObject().get("id").getAsLong()));
            page = answer.getAsJsonObject("meta").get("next");
        }
        return ids;
    }

    /** Scrolls to the last row and drags the list on, as a thumb does at the end of the feed. */
    private void dragAtTheEnd() {
        // Waiting until no layout is requested makes the last row actually laid out before the
        // drag starts.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Page.waitFor(() -> !list.isLayoutRequested());
        long t = SystemClock.uptimeMillis();
        // The drag starts three quarters of the way down the list and moves 100 px up. All three
        // events share the down time t and are spread over 400 ms. The upward motion asks for
        // content past the last row.
        float x = list.getWidth() / 2f, y = list.getHeight() * 3 / 4f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y - 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, y - 100, 0));
    }

    /**
     * Two taps on the star of post 1006.
     */
    @Test
    public void aStarTapMovesTheStarsFromTheGiverToThePost() throws Exception {
        openStage("anna@castl.example", "stars4anna");
        View orbit = row(1006);
        orbit.findViewById(R.id.star).performClick();
        orbit.findViewById(R.id.star).performClick();

        // Reads the row again on each poll, since a rebind can swap the view that the earlier
        // reference pointed to.
        Page.waitFor(() -> "2".contentEquals(((TextView) row(1006).findViewById(R.id.stars_count)).getText()));
        // The server counts both taps as this account's personal stars on the post, and the
        // account's own balance reads 248 afterwards.
        assertEquals(2, post(1006).getAsJsonObject("currencies").get("star_count_personal").getAsLong());
        assertEquals(248, annasStars());
    }

    /**
     * A long press opens the emoji star overlay for post 1006.
     */
    @Test
    public void emojiStarsLandOnTheirPostWhenAnotherPostsStarsOpenAtOnce() throws Exception {
        openStage("anna@castl.example", "stars4anna");
        row(1006).findViewById(R.id.star).performLongClick();
        stillStars();
        // Post 1004's row is fetched, and scrolled to, while the overlay for 1006 is still open.
        // The love star is tapped before 1004 gets its own long press.
        View other = row(1004);
        stage.getView().findViewById(R.id.love_star).performClick();
        other.findViewById(R.id.star).performLongClick();
        stillStars();

        // The love star must be booked on 1006, and 1004 must get nothing from it.
        Page.waitFor(() -> post(1006).getAsJsonObject("currencies").getAsJsonObject("stars_personal").get("love").getAsLong() == 1);
        assertEquals(0, post(1004).getAsJsonObject("currencies").get("star_count_personal").getAsLong());
    }

    @Test
    public void starsRefusedForWantOfBalanceLeaveThePostAsItWas() throws Exception {
        // The first seeded profile starts with a balance of 0. The returned server is kept so the
        // test can see which requests reached it.
        BackendServer backend = Servers.backend(seed -> seed.getAsJsonArray("profiles").get(0).getAsJsonObject().addProperty("star_count", 0));
        openStage("anna@castl.example", "stars4anna");
        row(1006).findViewById(R.id.star).performClick();
        // Waits until the add-stars request has reached the server, then lets 500 ms of wall-clock
        // time pass so the app can handle the refusal before the checks run.
        Page.waitFor(() -> backend.lastHeaders("/apiv1/stars/add") != null);
        long until = System.currentTimeMillis() + 500;
        Page.waitFor(() -> System.currentTimeMillis() > until);

        // Neither the server nor the row shows any stars, so nothing was counted on either side.
        assertEquals(0, post(1006).getAsJsonObject("currencies").get("star_count").getAsLong());
        assertEquals(0, annasStars());
        assertEquals("0", ((TextView) row(1006).findViewById(R.id.stars_count)).getText().toString());
    }

    @Test
    public void recommendingAPostFromItsMenuDoublesIt() throws Exception {
        openStage("anna@castl.example", "stars4anna");
        menu(1006, R.string.stage_menu_recommend);

        // First the server must record a star double on the post, then the app's copy of the post
        // must pick it up.
        Page.waitFor(() -> !post(1006).get("star_double").isJsonNull());
        Page.waitFor(() -> stage.stageViewModel.getPosts().get(positionOf(1006)).getStarDouble() != null);
    }

    @Test
    public void deletingOwnPostFromItsMenuRemovesIt() throws Exception {
        openStage("anna@castl.example", "stars4anna");
        menu(1001, R.string.stage_delete_post_title);

        // The post leaves the local list, and the server answers with an error status, which
        // Rest.get turns into null.
        Page.waitFor(() -> positionOf(1001) == -1);
        assertNull(Rest.get("anna@castl.example", "stars4anna", "/mobile-api/posts/1001"));
    }

    @Test
    public void reportingAPostFromItsMenuHidesItFromTheReporter() throws Exception {
        openStage("anna@castl.example", "stars4anna");
        menu(1006, R.string.stage_menu_report);

        // After a report, the post disappears from the reporter's list and the server no longer
        // serves it to this account.
        Page.waitFor(() -> positionOf(1006) == -1);
        assertNull(Rest.get("anna@castl.example", "stars4anna", "/mobile-api/posts/1006"));
    }

    @Test
    public void theStageShowsTheTimelineAndPagesToItsEnd() throws Exception {
        // The server's own page order is read before the app opens, and it becomes the order the
        // feed must match.
        Servers.backend(StageFeedTest::tourDates);
        List<Long> timeline = annasTimeline();
        openStage("anna@castl.example", "stars4anna");
        // Each drag must add posts, or Page.waitFor keeps waiting. The loop ends once the view
        // model holds as many non-null posts as the server's timeline.
        while (posts() < timeline.size()) {
            long before = posts();
            dragAtTheEnd();
            Page.waitFor(() -> posts() > before);
        }

        List<Long> shown = new ArrayList<>();
        // Ad-slot nulls are skipped, so the comparison covers post ids only, in order.
        stage.stageViewModel.getPosts().forEach(post -> { if (post != null) shown.add(post.getId()); });
        assertEquals(timeline, shown);
        // row scrolls to each added post in turn, so the texts checked belong to bound, visible
        // rows.
        for (int i = 0; i < 20; i++)
            assertEquals("Tour date " + i, ((TextView) row(1100 + i).findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void everySeventhRowFromTheThirdIsAnAdSlot() throws Exception {
        Servers.backend(StageFeedTest::tourDates);
        openStage("anna@castl.example", "stars4anna");

        // The first page: ten posts, with the slots at 2 and 9 left for ads.
        assertEquals(12, list.getAdapter().getItemCount());
        // scrollToPositionWithOffset puts each position at the top, so its holder gets bound. For
        // positions 0 to 11, at % 7 == 2 holds only at 2 and 9.
        for (int position = 0; position < 12; position++) {
            int at = position;
            ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(at, 0);
            RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
            Page.waitFor(() -> (holder[0] = list.findViewHolderForAdapterPosition(at)) != null);
            boolean ad = at % 7 == 2;
            // An ad slot must both have the adView in its row and be null in the view model, which
            // ties each ad view to the view model's null entries.
            assertEquals(ad, holder[0].itemView.findViewById(R.id.adView) != null);
            assertEquals(ad, stage.stageViewModel.getPosts().get(at) == null);
        }
    }

    @Test
    public void aCommentWithAMentionReachesTheServerWithTheMentionedId() throws Exception {
        openStage("anna@castl.example", "stars4anna");
        // Typing "@e" into the focused field brings up a popup list of profiles to mention.
        EditText comment = row(1006).findViewById(R.id.comment);
        comment.requestFocus();
        comment.setText("Thanks @e");
        // Picks the popup row showing that name, which puts a mention into the comment text.
        Ui.choose(main, "Clara Meier");
        row(1006).findViewById(R.id.send).performClick();

        JsonArray[] comments = new JsonArray[1];
        // Polls the post's comments on the server until exactly one has arrived.
        Page.waitFor(() -> (comments[0] = Rest.get("anna@castl.example", "stars4anna", "/apiv1/comments/post/1006").getAsJsonArray()).size() == 1);
        // The mention reaches the server as the picked profile's id, 103, in the @{{...}} form.
        assertEquals("Thanks @{{103}}", comments[0].get(0).getAsJsonObject().get("text").getAsString());
    }

    @Test
    public void recommendingIsRefusedWithoutStarDoublesToGive() throws Exception {
        // The seed's limits allow no star doubles at all.
        BackendServer backend = Servers.backend(seed -> seed.getAsJsonObject("limits").addProperty("star_double_limit", 0));
        openStage("anna@castl.example", "stars4anna");
        row(1006).findViewById(R.id.post_menu).performClick();
        Ui.pick(main, main.getString(R.string.stage_menu_recommend));

        // Instead of a confirmation, the app shows its error message. The positive button only
        // dismisses it, and no star-double request ever reached the server.
        assertEquals(main.getString(R.string.stage_menu_recommend_error), Ui.message());
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(backend.lastHeaders("/apiv1/posts/1006/star-double"));
    }

}
