package app.auth;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import app.main.MediaPickerFragment;

import rocks.castl.castl.R;
import rocks.castl.castl.cordova.CastlCordovaFragment;
import rocks.castl.castl.cordova.CastlCordovaFragmentType;
import rocks.castl.castl.cordova.CordovaFragmentContainer;
import rocks.castl.castl.cordova.CordovaFragmentInstanceListener;
import rocks.castl.castl.cordova.CordovaFragmentInstanceManager;
import rocks.castl.castl.cordova.CordovaFragmentInstanceManagerQueue;
import rocks.castl.castl.model.config.DetailsPageConfig;
import rocks.castl.castl.model.config.ReadyConfig;
import rocks.castl.castl.restclient.CastlRestClient;

/**
 * Subclasses need a public no-argument constructor, because createWithConfig creates them
 * reflectively.
 */
@Deprecated
public abstract class DetailsFragment extends MediaPickerFragment implements CordovaFragmentContainer, CordovaFragmentInstanceListener {

    public static final String TAG = DetailsFragment.class.getSimpleName();

    /**
     * The UI configuration description.
     */
    public DetailsPageConfig config;

    /**
     * The URL to navigate the browser to.
     */
    public String url;

    /**
     * The Cordova fragment.
     */
    public CastlCordovaFragment cordovaFragment;

    /**
     * The Cordova fragment instance manager that is retrieving the Cordova fragment from the
     * application thread
     */
    public CordovaFragmentInstanceManager instanceManager;

    /**
     * Creates and initializes a specific driver with the specified configuration context.
     *
     * @param clazz The class to instantiate and initialize a fragment with.
     * @param config The configuration to initialize the fragment with.
     * @param <T> The fragment type.
     *
     * @return The initialized fragment for the specified fragment type.
     */
    public static <T extends DetailsFragment> T createWithConfig(Class<T> clazz, DetailsPageConfig config) {
        // This returns null if instantiation fails; the error is only printed.
        T fragment = null;

        try {
            fragment = clazz.newInstance();
            Bundle args = new Bundle();
            // The config travels as JSON under the "config" key, which onActivityCreated reads
            // back.
            args.putString("config", CastlRestClient.getGson().toJson(config));
            fragment.setArguments(args);
        } catch (java.lang.InstantiationException | IllegalAccessException | NullPointerException e) {
            e.printStackTrace();
        }

        return fragment;
    }

    /**
     * Called when the UI is ready. Does nothing by default.
     */
    @Override
    public void ready(ReadyConfig config) {}

    /**
     * Called to initialize the fragment. Does nothing by default.
     */
    @Override
    public void init() {}

    @Override // CordovaFragmentContainer
    public CastlCordovaFragment getCordovaFragment() {
        return cordovaFragment;
    }

    @Override // CordovaFragmentContainer
    public String getCordovaFragmentUuid() {
        return cordovaFragment != null ? cordovaFragment.getUuid() : null;
    }

    @Override // MediaPickerFragment
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Load the serialized configuration object, if the fragment has one.
        if (getArguments() != null) {
            CastlRestClient.getInstance();
            loadConfig(CastlRestClient.getGson().fromJson(getArguments().getString("config"),
                    DetailsPageConfig.class));
        }
    }

    @Override // CordovaFragmentInstanceListener
    public void onCordovaFragment(CordovaFragmentInstanceManager instanceManager, CastlCordovaFragment cordovaFragment) {
        // loadConfig must have run first, since url and config are read below.
        this.cordovaFragment = cordovaFragment;

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_fade_in, R.anim.no_anim);
        transaction.show(cordovaFragment);
        transaction.commit();

        cordovaFragment.setTypeAndNavigate(CastlCordovaFragmentType.CUSTOM, url);

        // If an initial update is present, trigger it on the new Cordova fragment.
        if (config.getInitialUpdate() != null) {
            cordovaFragment.triggerUpdateHandlerAsync(config.getInitialUpdate(), null);
        }
    }

    @Override // MediaPickerFragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override // Fragment
    public void onDestroy() {
        AppLogger.debug(TAG, "onDestroy");
        prune();
        super.onDestroy();
    }

    @Override // MediaPickerFragment
    public void onDetach() {
        AppLogger.debug(TAG, "onDetach");
        super.onDetach();
    }

    @Override // MediaPickerFragment
    public void prune() {
        AppLogger.debug(TAG, "prune");

        super.prune();

        // Only a Cordova fragment that is still added is reported failed and removed. The
        // reference is cleared either way.
        if (cordovaFragment != null && cordovaFragment.isAdded()) {
            CordovaFragmentInstanceManagerQueue.failed(cordovaFragment.getCordovaFragmentInstanceManager());

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(cordovaFragment);
            transaction.commit();
        }

        cordovaFragment = null;

        // instanceManager is kept after cancel, so a later prune cancels it again.
        if (instanceManager != null) {
            instanceManager.cancel();
        }

        super.prune();
    }

    @Override // MediaPickerFragment
    public String toString() {
        return "DETAILSFRAGMENT >> "+super.toString()+" id: "+getId()+", masterPageUuid: "+getMasterPageUuid()+", cordovaFragment:"+cordovaFragment+" <<";
    }

    /**
     * Applies all set configuration parameters to the current context.
     *
     * @param config The configuration description.
     */
    @SuppressWarnings("ConstantConditions")
    public void loadConfig(DetailsPageConfig config) {
        this.config = config;

        // If a Cordova fragment currently exists, shut it down before creating a new one.
        if (cordovaFragment != null) {
            prune();
        }
        
        // This ensures a single leading '#': "detail/5" becomes "#detail/5", while "#detail/5"
        // stays unchanged.
        url = (config.getUrl().startsWith("#") ? "" + config.getUrl() : "#" + config.getUrl());

        // The options menu is only offered when a right bar button is configured.
        setHasOptionsMenu(config.getRightBarButtonItem() != null);

        // Before the fragment is added, config and url are stored, but no Cordova fragment is
        // requested.
        if (!isAdded()) {
            return;
        }

        // This fragment is passed as the listener, and the label carries the config's string form.
        instanceManager = new CordovaFragmentInstanceManager(getChildFragmentManager(), R.id.web_view, this, "DETAILS "+config);
        instanceManager.requestWithPriority();
    }
}
