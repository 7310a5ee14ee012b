/*
 * Runs the profile screen inside a Robolectric activity against the backend that Servers.backend()
 * sets up before each test. Each test logs in through Session.main and reaches a profile, either
 * the own tab or another one by id through MainActivity.showProfile. It then clicks the relation
 * button or an action and polls the backend over Rest, or the latest toast, until the expected
 * state shows. The profile helper and the report tests share the field main, which holds the
 * logged-in activity. Page.waitFor polling is used throughout because fragments, views and network
 * answers arrive asynchronously.
 */
package app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;


import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.auth.DetailsFragment;
import app.feed.Rest;
import app.feed.Ui;
import app.media.DetailsFragmentStack;
import app.profile.view.ProfileFragment;
import rocks.castl.castl.MainActivity;
import rocks.castl.castl.R;
import rocks.castl.castl.Servers;
import rocks.castl.castl.Session;
import rocks.castl.castl.cordova.Page;
import rocks.castl.castl.model.config.ProfileConfig;
import rocks.castl.castl.ui.profile.KarmaMeterView;

/** The Profile tab and another's profile against the REST stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTabTest {

    /**
     * Holds the activity that profile() logged in, so tests can read strings and pick menu items
     * through it; it stays null in tests that keep their activity in a local.
     */
    private MainActivity main;

    @Before
    public void freshBackend() throws Exception {
        Servers.backend();
    }

    /**
     * Reads the text of the view with this id under root; a view that is not a TextView makes the
     * cast throw.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The profile's page as opened from anywhere in the app, once its header has the given name. */
    private View profile(String email, String password, long id, String name) throws Exception {
        main = Session.main(email, password).get();
        // Waits until the main screen's profile tab is attached before showProfile pushes another
        // profile on top of it.
        Page.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(MainActivity.PROFILE_FRAGMENT) != null);
        ProfileConfig config = new ProfileConfig();
        config.setProfileId(id);
        main.showProfile(config);
        // The && order matters: the view is read only once the top of DetailsFragmentStack is a
        // ProfileFragment with a view. The name check keeps an earlier or still-loading page from
        // passing.
        Page.waitFor(() -> DetailsFragmentStack.getCurrentFragment() instanceof ProfileFragment
                && DetailsFragmentStack.getCurrentFragment().getView() != null
                && name.equals(text(DetailsFragmentStack.getCurrentFragment().getView(), R.id.name)));
        View root = DetailsFragmentStack.getCurrentFragment().getView();
        // Both rows being visible is taken as the sign that the relation to this profile has
        // loaded, so the button's label can be checked next.
        Page.waitFor(() -> root.findViewById(R.id.add_profile).getVisibility() == View.VISIBLE
                && root.findViewById(R.id.actions).getVisibility() == View.VISIBLE);
        return root;
    }

    /**
     * Returns friend_state from the overview endpoint, read as the given user; inside waitFor this
     * polls until the server reflects a click.
     */
    private static String friendState(String email, String password, long of) {
        return Rest.get(email, password, "/mobile-api/profiles/" + of + "/overview").getAsJsonObject()
                .getAsJsonObject("data").get("friend_state").getAsString();
    }

    @Test
    public void theOwnProfileShowsNameKarmaAndClan() throws Exception {
        main = Session.main("anna@castl.example", "stars4anna").get();
        // A one-element array lets the lambda hand out the fragment it found, since a lambda can
        // only capture effectively final locals.
        ProfileFragment[] tab = new ProfileFragment[1];
        Page.waitFor(() -> (tab[0] = (ProfileFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.PROFILE_FRAGMENT)) != null
                && tab[0].getView() != null && "Anna Berger (annab)".equals(text(tab[0].getView(), R.id.name)));
        View root = tab[0].getView();
        // 1200 carma points at 500 a level: 40 % on the way to the next
        Page.waitFor(() -> ((KarmaMeterView) root.findViewById(R.id.karma_meter)).getValue() == 40f);
        Page.waitFor(() -> "1".equals(text(root, R.id.clan_size)));
        assertEquals(View.VISIBLE, root.findViewById(R.id.clan).getVisibility());
        // star_text is looked up on the activity, not under the fragment's root; 250 is the
        // balance that DailyWinTest also starts from (250 + 3 = 253).
        assertEquals("250", text(main, R.id.star_text));
    }

    /**
     * Overload for views that are found through the activity rather than under a fragment's view.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void theFriendButtonSendsARequest() throws Exception {
        // No relation yet: the button reads as "add", and one click with no dialog leaves a
        // pending request on the server.
        View clara = profile("ben@castl.example", "rockit", 103, "Clara Meier");
        assertEquals(clara.getContext().getString(R.string.friends_friend_add), text(clara, R.id.add_profile));
        clara.findViewById(R.id.add_profile).performClick();

        Page.waitFor(() -> "friend_request".equals(friendState("ben@castl.example", "rockit", 103)));
    }

    @Test
    public void unfriendingAsksFirstThenEndsTheFriendship() throws Exception {
        // Already friends: the label is "remove", and the click first opens a confirmation that
        // Ui.answer accepts.
        View ben = profile("anna@castl.example", "stars4anna", 102, "benny");
        assertEquals(ben.getContext().getString(R.string.friends_friend_remove), text(ben, R.id.add_profile));
        ben.findViewById(R.id.add_profile).performClick();
        Ui.answer(DialogInterface.BUTTON_POSITIVE);

        Page.waitFor(() -> "no_friends".equals(friendState("anna@castl.example", "stars4anna", 102)));
    }

    @Test
    public void aPendingRequestIsAnsweredThroughItsDialog() throws Exception {
        // A request from profile 103 is pending, so the label is "confirm"; the neutral answer
        // ends in no_friends.
        View clara = profile("anna@castl.example", "stars4anna", 103, "Clara Meier");
        assertEquals(clara.getContext().getString(R.string.friends_friend_confirm), text(clara, R.id.add_profile));
        clara.findViewById(R.id.add_profile).performClick();
        Ui.answer(DialogInterface.BUTTON_NEUTRAL);

        Page.waitFor(() -> "no_friends".equals(friendState("anna@castl.example", "stars4anna", 103)));
    }

    @Test
    public void confirmingAPendingRequestMakesFriends() throws Exception {
        // The same pending request, answered with the positive button, ends in friends.
        View clara = profile("anna@castl.example", "stars4anna", 103, "Clara Meier");
        clara.findViewById(R.id.add_profile).performClick();
        Ui.answer(DialogInterface.BUTTON_POSITIVE);

        Page.waitFor(() -> "friends".equals(friendState("anna@castl.example", "stars4anna", 103)));
    }

    @Test
    public void aFanOfAnNgoStopsBeingOne() throws Exception {
        // Profile 201 is already a fan, so the label is "fav remove"; the fan state is read from
        // the /apiv1 profile endpoint, not from the overview.
        View ngo = profile("ben@castl.example", "rockit", 201, "Ocean Friends");
        assertEquals(ngo.getContext().getString(R.string.friends_fav_remove), text(ngo, R.id.add_profile));
        ngo.findViewById(R.id.add_profile).performClick();

        Page.waitFor(() -> {
            JsonObject seen = Rest.get("ben@castl.example", "rockit", "/apiv1/profiles/201").getAsJsonObject();
            return !seen.get("fan_state").getAsBoolean();
        });
    }

    @Test
    public void reportingAProfileFromItsOverflowPostsTheReport() throws Exception {
        View ben = profile("anna@castl.example", "stars4anna", 102, "benny");
        // action_5 opens the overflow menu; Ui.pick selects the report entry by its label, and the
        // positive answer confirms it.
        ben.findViewById(R.id.action_5).performClick();
        Ui.pick(main, main.getString(R.string.stage_menu_report));
        Ui.answer(DialogInterface.BUTTON_POSITIVE);

        Page.waitFor(() -> main.getString(R.string.profile_abuse_sent_message).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void reportingAProfileDeletedMeanwhileShowsTheError() throws Exception {
        View ben = profile("anna@castl.example", "stars4anna", 102, "benny");
        // The reported account deletes itself over REST first, and 200 must come back; the report
        // that follows fails, and the error toast is expected instead.
        assertEquals(200, Rest.send("ben@castl.example", "rockit", "DELETE", "/mobile-api/account", "{\"password\":\"rockit\"}"));
        ben.findViewById(R.id.action_5).performClick();
        Ui.pick(main, main.getString(R.string.stage_menu_report));
        Ui.answer(DialogInterface.BUTTON_POSITIVE);

        Page.waitFor(() -> main.getString(R.string.profile_abuse_sent_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theFriendsActionOpensTheProfilesFriendsPage() throws Exception {
        View ben = profile("anna@castl.example", "stars4anna", 102, "benny");
        // action_3 pushes a DetailsFragment whose config URL holds the profile's id.
        ben.findViewById(R.id.action_3).performClick();

        Page.waitFor(() -> DetailsFragmentStack.getCurrentFragment() instanceof DetailsFragment
                && ((DetailsFragment) DetailsFragmentStack.getCurrentFragment()).config != null);
        String url = ((DetailsFragment) DetailsFragmentStack.getCurrentFragment()).config.getUrl();
        assertTrue(url, url.contains("/profile/102/friends"));
    }
}
