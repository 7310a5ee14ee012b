package rocks.castl.castl;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import rocks.castl.castl.cordova.Page;
import rocks.castl.castl.login.LoginActivity;

/**
 * A session as a person starts it: the launcher, its login page's login action, then the main
 * screen with the intent the launcher started, its pages reporting ready as the web app does.
 */
public final class Session {

    public static ActivityController<MainActivity> main(String email, String password) throws Exception {
        return main(null, email, password);
    }

    /** As above, with the launcher started by the given intent (a push's extras, a link). */
    public static ActivityController<MainActivity> main(Intent launch, String email, String password) throws Exception {
        Page.find(form(Robolectric.buildActivity(LoginActivity.class, launch).setup().get())).exec("CastlCordovaPlugin", "login", "[\"" + email + "\",\"" + password + "\"]");
        Intent[] started = new Intent[1];
        Page.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, started[0]).setup();
        Page.webApp(main.get());
        Page.waitFor(() -> true);
        return main;
    }

    /** The login page once its form shows: the version check is through (a login before it loses its token to it). */
    public static LoginActivity form(LoginActivity login) {
        Page.waitFor(() -> login.findViewById(R.id.logo_splash).getVisibility() == View.GONE);
        return login;
    }
}
