package app.media;

import static org.robolectric.Shadows.shadowOf;

import androidx.fragment.app.Fragment;

import app.challenges.ChallengesFragment;
import rocks.castl.castl.MainActivity;
import rocks.castl.castl.Session;
import rocks.castl.castl.cordova.CastlCordovaFragment;
import rocks.castl.castl.cordova.Page;
import rocks.castl.castl.ui.tabbar.TabBar;

/**
 * The main screen after a login, on its Challenges tab, whose web page calls the plugin; every page
 * reports ready as the web app does, so the web-view queue serves the next one.
 */
public final class MainScreen {

    public final MainActivity activity;
    public final Page page;

    private MainScreen(MainActivity activity, Page page) {
        this.activity = activity;
        this.page = page;
    }

    public static MainScreen start(String email, String password) throws Exception {
        MainActivity activity = Session.main(email, password).get();
        activity.onTabSelected(TabBar.Tab.TAB_CHALLENGES);
        CastlCordovaFragment[] page = new CastlCordovaFragment[1];
        Page.waitFor(() -> {
            Page.readyAll(activity.getSupportFragmentManager());
            Fragment tab = activity.getSupportFragmentManager().findFragmentByTag(MainActivity.CHALLENGES_FRAGMENT);
            page[0] = tab == null ? null : ((ChallengesFragment) tab).getCordovaFragment();
            return page[0] != null && Page.reportedReady(page[0]);
        });
        // the starts so far (the login's) are no page's
        while (shadowOf(activity).getNextStartedActivityForResult() != null) ;
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        return new MainScreen(activity, new Page(page[0]));
    }
}
