/*
 * Shows a web page inside a child fragment obtained from CordovaFragmentInstanceManager.
 * openStargate stores the requested page in readyPackage, and initialNavigate performs it only
 * once the child is present, ready and still of INIT type. This way, whichever of openStargate and
 * onCordovaFragment comes later can trigger navigation. onHiddenChanged mirrors visibility onto
 * the child and opens the own profile if nothing has navigated yet. prune removes the child and
 * clears navigated.
 */
package app.stargate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.JsonObject;

import app.auth.AppLogger;
import app.auth.GenericErrorView;
import app.main.MainViewModel;
import app.main.MediaPickerFragment;

import rocks.castl.castl.R;
import rocks.castl.castl.cordova.CastlCordovaFragment;
import rocks.castl.castl.cordova.CastlCordovaFragmentType;
import rocks.castl.castl.cordova.CordovaFragmentInstanceListener;
import rocks.castl.castl.cordova.CordovaFragmentInstanceManager;
import rocks.castl.castl.cordova.OnReadyPackage;
import rocks.castl.castl.model.config.ReadyConfig;
import rocks.castl.castl.restclient.CastlRestClient;

public class StargateFragment extends MediaPickerFragment implements CordovaFragmentInstanceListener {

    public final static String TAG = StargateFragment.class.getSimpleName();
    public CastlCordovaFragment cordovaFragment;
    public OnReadyPackage readyPackage;
    public Boolean navigated = false;

    @Override
    public void init() {
        // prune runs first so a repeated init drops the previous child. getChildFragmentManager
        // needs the fragment attached, and unadded fragments return before it.
        // DetailsFragmentStack.addFragment calls init before adding the fragment, so there only
        // prune runs and the request follows from onActivityCreated.
        prune();
        if (!isAdded()) return;
        new CordovaFragmentInstanceManager(getChildFragmentManager(), R.id.web_view_stargate, this, "STARGATE").requestWithPriority();
    }

    public void initialNavigate() {
        if (cordovaFragment != null && cordovaFragment.isReady() && cordovaFragment.getType() == CastlCordovaFragmentType.INIT) {
            if (readyPackage == null) {
                return;
            }
            // A dataId of 0 or below leaves the child's own id unchanged.
            if (readyPackage.getDataId() > 0) {
                cordovaFragment.setDataId(readyPackage.getDataId());
            }
            AppLogger.debug(TAG, "initial navigate");
            cordovaFragment.setTypeAndNavigate(readyPackage.getType(), readyPackage.getParams());
            // Set only here and cleared by prune. onHiddenChanged opens the own profile only while
            // it is false.
            navigated = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    @Override
    public void onCordovaFragment(CordovaFragmentInstanceManager manager, CastlCordovaFragment fragment) {
        cordovaFragment = fragment;
        cordovaFragment.setLockHorizontalScrolling(true);
        cordovaFragment.setLockVerticalScrolling(true);
        // A hidden fragment keeps the child as delivered and skips navigating. Showing it later
        // runs onHiddenChanged, which calls openStargate and thus initialNavigate.
        if (isHidden()) return;
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_fade_in, R.anim.no_anim);
        transaction.show(fragment);
        transaction.commit();
        initialNavigate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in fragmentView, which showError uses to find the web view container.
        fragmentView = inflater.inflate(R.layout.fragment_stargate, null);
        return fragmentView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only a child that is still added is shown or hidden, keeping its visibility in step with
        // this fragment.
        if (cordovaFragment != null && cordovaFragment.isAdded()) {
            if (hidden) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.hide(cordovaFragment);
                transaction.commit();
            } else {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.show(cordovaFragment);
                transaction.commit();
            }
        }
        if (hidden) return;
        if (!navigated) {
            openStargate(CastlRestClient.getInstance().getOwnProfileId(), null);
        }
    }

    @Override
    public void prune() {
        super.prune();
        // The reference is cleared so initialNavigate and onHiddenChanged ignore the removed child
        // until a new one arrives through onCordovaFragment.
        if (cordovaFragment != null && cordovaFragment.isAdded()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(cordovaFragment);
            transaction.commit();
            cordovaFragment = null;
        }
        navigated = Boolean.FALSE;
    }

    @Override
    public void ready(ReadyConfig config) {
        AppLogger.debug(TAG, "STARGATE READY");
        // Marks the app as online through the offline LiveData of the activity-scoped
        // MainViewModel. setValue must run on the main thread.
        new ViewModelProvider(requireActivity()).get(MainViewModel.class).getOffline().setValue(Boolean.FALSE);
    }

    /**
     * Adds an error view into the web view container on top of whatever it holds. This needs
     * fragmentView, which onCreateView creates.
     */
    @Override
    public void showError() {
        ((FrameLayout)fragmentView.findViewById(R.id.web_view_stargate)).addView(new GenericErrorView(getActivity()));
    }

    public void openStargate(long dataId, JsonObject options) {
        // A child no longer of INIT type is reset before the new request is stored.
        if (cordovaFragment != null && CastlCordovaFragmentType.INIT != cordovaFragment.getType()) {
            cordovaFragment.reset();
        }
        String params = "";
        // For example, options {"showPicOfTheDay": true} give params ";showPicOfTheDay=true". A
        // missing key, false, or null options give "".
        if (options != null && options.get("showPicOfTheDay") != null && options.get("showPicOfTheDay").getAsBoolean()) {
            params = ";showPicOfTheDay=true";
        }
        // Each call replaces readyPackage, so only the latest request is navigated to.
        readyPackage = new OnReadyPackage();
        readyPackage.setDataId(dataId);
        readyPackage.setType(CastlCordovaFragmentType.STAR_GATE);
        readyPackage.setParams(dataId, params);
        AppLogger.debug(TAG, "update " + params);
        initialNavigate();
    }

}
