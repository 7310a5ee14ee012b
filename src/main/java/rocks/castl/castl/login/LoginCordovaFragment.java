/*
 * Web login hosted in Cordova whose start page depends on a Mode: LOGIN, SIGNUP and WELCOME each
 * map to a route in the bundled index.html. prepare copies the current mode's route into the
 * launch URL before the base class prepares, so the mode must be set before prepare.
 */
package rocks.castl.castl.login;

import android.os.Bundle;

import rocks.castl.castl.cordova.CastlCordovaFragment;

public class LoginCordovaFragment extends CastlCordovaFragment {

    private static final String TAG = LoginCordovaFragment.class.getSimpleName();

    private static String LOGIN_URL_DEFAULT = "file:///android_asset/www/castl/castl/index.html#/login";
    private static String LOGIN_URL_SIGNUP = "file:///android_asset/www/castl/castl/index.html#/login/signup";
    private static String LOGIN_URL_WELCOME = "file:///android_asset/www/castl/castl/index.html#/login/signup/welcome";

    private Mode mode = Mode.LOGIN;

    public enum Mode {
        LOGIN(LOGIN_URL_DEFAULT), SIGNUP(LOGIN_URL_SIGNUP), WELCOME(LOGIN_URL_WELCOME);
        private final String url;

        Mode(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that the base class already sees it during creation.
        this.autoLoad = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void prepare() {
        this.legacyLoading = true;
        this.overrideLaunchUrl = this.mode.getUrl();
        super.prepare();
    }
}
