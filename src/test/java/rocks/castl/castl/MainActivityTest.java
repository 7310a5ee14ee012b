package rocks.castl.castl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import app.auth.AuthPrefs;
import app.auth.DetailsFragment;
import app.media.DetailsFragmentStack;
import app.stargate.StargateFragment;
import rocks.castl.castl.cordova.CastlCordovaFragmentType;
import rocks.castl.castl.cordova.Page;
import rocks.castl.castl.login.LoginActivity;
import rocks.castl.castl.model.config.ProfileConfig;
import rocks.castl.castl.restclient.CastlRestClient;
import rocks.castl.castl.ui.tabbar.TabBar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Servers.backend also resets the rest client and the cordova request queues, so no session or
     * queued web view carries over from the previous test.
     */
    @Before
    public void freshBackend() throws Exception {
        Servers.backend();
    }

    /**
     * Waits until the challenges fragment is visible before wrapping it, so plugin calls made
     * through the returned page come from a page on screen.
     */
    private static Page challengesPage(MainActivity main) {
        main.findViewById(R.id.tab_bar_challenges).performClick();
        Page.waitFor(() -> shows(main, MainActivity.CHALLENGES_FRAGMENT));
        return Page.in(main.getSupportFragmentManager().findFragmentByTag(MainActivity.CHALLENGES_FRAGMENT));
    }

    /**
     * Visited tabs stay added but hidden, so a fragment counts as shown only when it exists, is
     * added and is not hidden.
     */
    private static boolean shows(MainActivity main, String tag) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isAdded() && !fragment.isHidden();
    }

    @Test
    public void opensOnItsFirstTabWithTheTopBarFromTheServedProfile() throws Exception {
        MainActivity main = Session.main("anna@castl.example", "stars4anna").get();

        Page.waitFor(() -> shows(main, MainActivity.PROFILE_FRAGMENT));
        TextView stars = main.findViewById(R.id.star_text);
        Page.waitFor(() -> "250".contentEquals(stars.getText()));
    }

    @Test
    public void eachTabShowsItsFragment() throws Exception {
        MainActivity main = Session.main("anna@castl.example", "stars4anna").get();
        String[] tags = {MainActivity.PROFILE_FRAGMENT, MainActivity.STAGE_FRAGMENT, MainActivity.CHALLENGES_FRAGMENT,
                MainActivity.STARGATE_FRAGMENT, MainActivity.CHAT_FRAGMENT};
        // Going from last to first makes each click leave the tab shown before, ending on the
        // profile tab. The tags must follow the order of TabBar.Tab.values().
        for (int i = tags.length - 1; i >= 0; i--) {
            main.findViewById(TabBar.Tab.values()[i].getViewId()).performClick();
            String tag = tags[i];
            Page.waitFor(() -> shows(main, tag));
        }
    }

    @Test
    public void aDrawerItemOpensItsPageAndBackClosesIt() throws Exception {
        MainActivity main = Session.main("anna@castl.example", "stars4anna").get();
        Page.waitFor(() -> shows(main, MainActivity.PROFILE_FRAGMENT));

        main.findViewById(R.id.drawer_settings).performClick();
        Page.waitFor(() -> DetailsFragmentStack.getCurrentFragment() != null
                && DetailsFragmentStack.getCurrentFragment().isAdded());
        main.onBackPressed();
        // && binds tighter than ||. The wait passes when the profile tab shows with an empty
        // details stack, or when the stack's current fragment is the profile fragment itself.
        Page.waitFor(() -> shows(main, MainActivity.PROFILE_FRAGMENT) && DetailsFragmentStack.getCurrentFragment() == null
                || DetailsFragmentStack.getCurrentFragment() == main.getSupportFragmentManager().findFragmentByTag(MainActivity.PROFILE_FRAGMENT));
    }

    @Test
    public void aPushExtraRoutesToItsScreen() throws Exception {
        // The extra goes to the login activity, as a push would launch it; the next assertion
        // checks that it reaches MainActivity through the login.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("native_action", "superstar_joined_clan");
        MainActivity main = Session.main(push, "anna@castl.example", "stars4anna").get();
        assertEquals("superstar_joined_clan", main.getIntent().getStringExtra("native_action"));

        Page.waitFor(() -> DetailsFragmentStack.getCurrentFragment() != null
                && DetailsFragmentStack.getCurrentFragment().isAdded()
                && !DetailsFragmentStack.getCurrentFragment().getTag().equals(MainActivity.PROFILE_FRAGMENT));
    }

    @Test
    public void aChallengeLinkOpensTheChallengeOnItsTabAlone() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("castl://challenges/bets/7001/replies/5"));
        // Confirms the manifest sends this link to the login activity, so the session below enters
        // the app the way the system would.
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(LoginActivity.class.getName(), handler.activityInfo.name);
        MainActivity main = Session.main(link, "anna@castl.example", "stars4anna").get();

        // The link's path maps to a details URL ending /challenges/7001/details;reply=5, so the
        // bets segment is dropped and the reply id becomes a matrix parameter.
        Page.waitFor(() -> DetailsFragmentStack.getCurrentFragment() instanceof DetailsFragment
                && ((DetailsFragment) DetailsFragmentStack.getCurrentFragment()).config.getUrl().endsWith("/challenges/7001/details;reply=5"));
        assertEquals(TabBar.Tab.TAB_CHALLENGES, ((TabBar) main.findViewById(R.id.tab_bar)).getSeletedTab());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(MainActivity.PROFILE_FRAGMENT).isHidden());
    }

    @Test
    public void theStargateTabOpensTheOwnStargateAtItsFirstVisit() throws Exception {
        MainActivity main = Session.main("anna@castl.example", "stars4anna").get();
        main.findViewById(R.id.tab_bar_stargate).performClick();

        Page.waitFor(() -> shows(main, MainActivity.STARGATE_FRAGMENT));
        StargateFragment stargate = (StargateFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.STARGATE_FRAGMENT);
        Page.waitFor(() -> stargate.cordovaFragment != null && stargate.cordovaFragment.getType() == CastlCordovaFragmentType.STAR_GATE);
        // 101 is the profile id the other tests use for this login, so the stargate opened at the
        // first visit is the user's own.
        assertEquals(101, stargate.cordovaFragment.getDataId());
    }

    @Test
    public void aRevokedTokenEndsTheSessionAtTheNextCallAndTheLoginShows() throws Exception {
        MainActivity main = Session.main("anna@castl.example", "stars4anna").get();
        // the start's login has loaded the managed profiles
        Page.waitFor(() -> main.getProfileViewModel().getMandators().getValue() != null);
        // Logs out directly on the backend with the client's current token, so the app keeps a
        // token the server no longer accepts.
        HttpURLConnection logout = (HttpURLConnection) new URL(System.getProperty("castl.service.url") + "/apiv1/logout").openConnection();
        logout.setRequestProperty("authentication-token", CastlRestClient.getAuthToken());
        assertEquals(200, logout.getResponseCode());

        ProfileConfig ben = new ProfileConfig();
        ben.setProfileId(102);
        // Showing profile 102 makes the app's next authenticated call, which meets the revoked
        // token.
        main.showProfile(ben);

        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the poll keeps it in the array
        // for the assertions.
        Page.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(AuthPrefs.getToken(RuntimeEnvironment.getApplication()));
        // An own profile id of 0 shows that the rest client's in-memory session was cleared as
        // well as the stored token.
        assertEquals(0, CastlRestClient.getInstance().getOwnProfileId());
    }

    @Test
    public void anOpenAppTabActionSwitchesTheTab() throws Exception {
        MainActivity main = Session.main("anna@castl.example", "stars4anna").get();
        // The argument is a JSON array holding one notification; its openAppTab action names the
        // target tab in data.
        challengesPage(main).exec("CastlCordovaPlugin", "publishAppNotification",
                "[{\"name\":\"actionNotification\",\"action\":\"openAppTab\",\"data\":\"chat\"}]");

        Page.waitFor(() -> shows(main, MainActivity.CHAT_FRAGMENT));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(MainActivity.CHALLENGES_FRAGMENT).isHidden());
    }

    @Test
    public void aSoftLogoutWipesTheSessionAndTheNextStartShowsTheLogin() throws Exception {
        MainActivity main = Session.main("anna@castl.example", "stars4anna").get();
        Page.waitFor(() -> shows(main, MainActivity.PROFILE_FRAGMENT));

        // The result callback is empty; the test instead waits for the confirmation dialog that
        // the call raises.
        challengesPage(main).send("CastlCordovaPlugin", "logout", "[]", result -> { });
        Page.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Page.waitFor(() -> main.isFinishing() && CastlRestClient.getAuthToken() == null
                && AuthPrefs.getToken(RuntimeEnvironment.getApplication()) == null);
        // A new login activity stands for the next start; once its page is found, an empty
        // started-activity queue means it stayed on the login instead of moving on to the main
        // screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Page.find(login);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
