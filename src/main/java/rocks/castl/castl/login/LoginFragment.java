/*
 * Media-picker fragment that holds the web login. init, called by the host once the fragment is
 * ready, creates a LoginCordovaFragment with this fragment's mode, prepares it and attaches it as
 * a child into the web view container. While its view exists, the fragment listens on EventBus for
 * keyboard height events and then scrolls the web view to the end of its content. The registration
 * made in onCreateView is removed in onDestroyView or prune, whichever comes first, with an
 * isRegistered check so that a second removal is skipped.
 */
package rocks.castl.castl.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.FragmentTransaction;

import app.auth.AppLogger;
import app.main.MediaPickerFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rocks.castl.castl.R;
import rocks.castl.castl.model.app.HeightDiffModel;
import rocks.castl.castl.model.config.ReadyConfig;

public class LoginFragment extends MediaPickerFragment {

    private static String TAG = LoginFragment.class.getSimpleName();

    private LoginCordovaFragment cordovaFragment;

    public LoginCordovaFragment.Mode getMode() {
        return mode;
    }

    public void setMode(LoginCordovaFragment.Mode mode) {
        this.mode = mode;
    }

    /**
     * Defaults to LOGIN; the activity sets it before init, which is where it is handed to the web
     * fragment.
     */
    public LoginCordovaFragment.Mode mode = LoginCordovaFragment.Mode.LOGIN;

    public LoginFragment() {
        AppLogger.enableTag(TAG);
    }

    @Override
    public void init() {
        cordovaFragment = new LoginCordovaFragment();
        cordovaFragment.setMode(mode);
        cordovaFragment.prepare();
        FragmentTransaction trans = getChildFragmentManager().beginTransaction();
        trans.add(R.id.web_view_login, cordovaFragment);
        trans.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.debug(TAG, "onCreateView");
        fragmentView = inflater.inflate(R.layout.fragment_login, null);
        // Registered on each view creation and removed again in onDestroyView, so events are
        // received only while the view exists.
        EventBus.getDefault().register(this);
        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroyView();
    }

    @Override
    public void ready(ReadyConfig config) {
        AppLogger.debug(TAG, "ready " + config);
    }

    @Subscribe
    public void onKeyboardChanged(final HeightDiffModel changed) {
        AppLogger.debug(TAG, "onKeyboardChanged " + changed.getHeightDiff());
        // Relies on init having created cordovaFragment; scrolling to the full content height
        // shows the bottom of the page above the keyboard.
        WebView w = (WebView) cordovaFragment.getAppView().getView();
        w.scrollTo(0, w.getContentHeight());
    }

    @Override
    public void prune() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.prune();
    }
}
