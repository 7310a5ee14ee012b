/*
 * Hosts a Cordova web view inside an AndroidX fragment and ties it to the fragment lifecycle and
 * to the default EventBus. onCreate loads config.xml preferences, picks the launch URL from the
 * arguments or the castl loading page, sets window fullscreen flags and builds the Cordova
 * interface. onCreateView then calls init, which builds the CastlWebView, makes it the content
 * view and initializes its plugins, and loads the launch URL when autoLoad is set. Lifecycle,
 * menu, permission and activity-result callbacks are forwarded to the plugin manager or the
 * Cordova interface. App notifications and socket events are pushed into the page as JavaScript
 * calls, filtered by the fragment's uuid.
 */
package rocks.castl.castl.cordova;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.json.JSONException;
import org.json.JSONObject;

import rocks.castl.castl.model.appnotification.ActionNotification;
import rocks.castl.castl.model.appnotification.AppNotification;
import rocks.castl.castl.restclient.CastlRestClient;

/**
 * Public fields such as legacyLoading, autoLoad and transparent only take effect if set before
 * onCreate or onCreateView, because those callbacks read them once.
 */
public class CordovaFragment extends Fragment {

    public static String TAG = CordovaFragment.class.getSimpleName();

    /**
     * Kept even before the web view exists; init pushes it to the web view only when it is true.
     */
    public boolean disableBackKey;

    /**
     * Takes effect at once when the web view is already built, otherwise at init.
     */
    public void setDisableBackKey(boolean disableBackKey) {
        this.disableBackKey = disableBackKey;
        if(this.appView != null) {
            this.appView.setDisableBackKey(disableBackKey);
        }
    }

    public boolean isDisableBackKey() {
        return disableBackKey;
    }

    public CordovaFragment() {
        app.auth.AppLogger.enableTag(TAG);
    }

    /**
     * Random per instance. It identifies this window in the launch URL suffix, in notification
     * targeting, in the destroy notice and on the web view. Changing it after onCreate does not
     * rewrite a launchUrl already computed.
     */
    public String uuid = UUID.randomUUID().toString();

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getForceInputDelay() {
        return forceInputDelay;
    }

    /**
     * Reinstalls the touch listener immediately, so appView must already exist when this is
     * called.
     */
    public void setForceInputDelay(long forceInputDelay) {
        this.forceInputDelay = forceInputDelay;
        this.applyScrollRestrictions();
    }

    /**
     * When false (the default), onCreate replaces whatever launch URL was computed with the castl
     * loading page.
     */
    public boolean legacyLoading = false;
    /**
     * Minimum gap in milliseconds between accepted touch events of the same kind; 0 turns
     * throttling off.
     */
    public long forceInputDelay = 0;

    /**
     * Parsed from the JSON "type" argument in onCreate and used to build the launch URL from the
     * "params" argument.
     */
    private CastlCordovaFragmentType type;

    /**
     * Filled by loadConfig in onCreate; onCreateView and the web view engine read it, so it must
     * be loaded before either runs.
     */
    public CordovaPreferences preferences;
    public boolean autoLoad = true;
    public boolean transparent = false;
    public boolean lockHorizontalScrolling = false;
    public boolean lockVerticalScrolling = false;
    public String launchUrl;
    public ArrayList<PluginEntry> pluginEntries;
    /**
     * Replaces the config.xml launch URL in loadConfig unless it is set to null before onCreate.
     */
    public String overrideLaunchUrl = "about:blank";

    // The webview for our app
    public CordovaInterfaceImpl cordovaInterface;
    public CastlWebView appView;

    private View contentView;

    /**
     * Refreshed from the KeepRunning preference on every loadUrl and passed to handleResume.
     */
    public boolean keepRunning = true;

    /**
     * Makes the web view fill its parent and stores it as the content view that onCreateView
     * returns. BackgroundColor is applied only when the preference key exists.
     */
    public void createViews() {
        //Why are we setting a constant as the ID? This should be investigated
        appView.getView().setId(100);
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(appView.getView());

        if (preferences.contains("BackgroundColor")) {
            int backgroundColor = preferences.getInteger("BackgroundColor", Color.BLACK);
            appView.getView().setBackgroundColor(backgroundColor);
        }

        // Lets the web view take focus even while the device is in touch mode.
        appView.getView().requestFocusFromTouch();
    }

    /**
     * Installs a touch listener that throttles input and blocks locked scroll directions.
     */
    private void applyScrollRestrictions() {
        // Either installs the listener or clears any earlier one. Each kind of event (down, up or
        // cancel, move) has its own timer. Returning true consumes the event, so the WebView never
        // sees it.
        if(lockHorizontalScrolling || lockVerticalScrolling || forceInputDelay >= 0) {
            appView.getView().setOnTouchListener(new View.OnTouchListener() {

                private float oldY;
                private float oldX;

                private float dX;
                private float dY;

                private long lastDown;
                private long lastMove;
                private long lastUp;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The position is recorded before the throttle check, so even a
                            // swallowed down resets the baseline for move distances.
                            oldX = event.getX();
                            oldY = event.getY();
                            // Example: with forceInputDelay 300, a down 200 ms after the last
                            // accepted down is swallowed. lastDown is not updated then, so the
                            // window runs from the last accepted event.
                            if(forceInputDelay > 0 && System.currentTimeMillis() - lastDown < forceInputDelay) {
                                return true;
                            } else {
                                lastDown = System.currentTimeMillis();
                            }
                            break;
                        // Cancel shares the up timer, so a cancel and an up within the delay count
                        // as repeats.
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            if(forceInputDelay > 0 && System.currentTimeMillis() - lastUp < forceInputDelay) {
                                return true;
                            } else {
                                lastUp = System.currentTimeMillis();
                            }
                            break;

                        case MotionEvent.ACTION_MOVE:
                            // Distances are measured from the down point, not from the previous
                            // move.
                            dX = Math.abs(oldX - event.getX());
                            dY = Math.abs(oldY - event.getY());

                            if(forceInputDelay > 0 && System.currentTimeMillis() - lastMove < forceInputDelay) {
                                return true;
                            } else {
                                lastMove = System.currentTimeMillis();
                            }

                            // Example: dX 40 and dY 10 with the horizontal lock set means the move
                            // is swallowed and the page does not scroll. When dX equals dY, the
                            // move passes under either lock.
                            if (lockHorizontalScrolling && dX > dY) {
                                return true;
                            }
                            if (lockVerticalScrolling && dY > dX) {
                                return true;
                            }
                            break;
                    }
                    // Returning false lets the WebView handle the event normally.
                    return false;
                }
            });
        } else {
            appView.getView().setOnTouchListener(null);
        }
    }

    /**
     * Displays an error dialog and then finishes the Activity
     * underneath. Used for internal errors that are not recoverable.
     */
    public void displayError(final String title, final String message, final String button, final boolean exit) {
        // The dialog is built on the UI thread and cannot be cancelled. If building or showing it
        // throws, the activity is finished whatever exit says.
        final CordovaFragment me = this;
        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(me.getActivity());
                    dlg.setMessage(message);
                    dlg.setTitle(title);
                    dlg.setCancelable(false);
                    dlg.setPositiveButton(button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (exit) {
                                me.getActivity().finish();
                            }
                        }
                    });
                    dlg.create();
                    dlg.show();
                } catch (Exception e) {
                    me.getActivity().finish();
                }
            }
        });
    }


    /**
     * Initialize application and webview.
     */
    public void init() {

        // The order matters: createViews sets the content view, and applyScrollRestrictions and
        // onCordovaInit both need appView to be set.
        appView = makeWebView();

        createViews();

        // Plugins are initialized only once for a given web view.
        if (!appView.isInitialized()) {
            appView.init(cordovaInterface, pluginEntries, preferences);
        }

        if(disableBackKey) {
            appView.setDisableBackKey(true);
        }

        applyScrollRestrictions();
        cordovaInterface.onCordovaInit(appView.getPluginManager());

        // Wire the hardware volume controls to control media if desired.
        String volumePref = preferences.getString("DefaultVolumeStream", "");
        // The lowercase is locale independent, so "Media" or "MEDIA" also selects the music
        // stream.
        if ("media".equals(volumePref.toLowerCase(Locale.ENGLISH))) {
            getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        appView.getView().setScrollContainer(false);

        if (transparent) {
            // This runs after createViews, so transparency overrides any BackgroundColor
            // preference.
            appView.getView().setBackgroundColor(0x00000000);
        }
        appView.setUuid(uuid);
    }

    /**
     * Construct the default web view object.
     * <p>
     * Override this to customize the webview that is used.
     */
    public CastlWebView makeWebView() {
        return new CastlWebView(makeWebViewEngine());
    }

    public CordovaWebViewEngine makeWebViewEngine() {
        // Built from preferences, so loadConfig must have run first.
        return CordovaWebViewImpl.createEngine(getActivity(), preferences);
    }

    public void loadConfig() {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(getActivity());
        preferences = parser.getPreferences();
        // Intent extras are also consulted as preferences.
        preferences.setPreferencesBundle(getActivity().getIntent().getExtras());
        launchUrl = parser.getLaunchUrl();
        if(overrideLaunchUrl != null) {
            launchUrl = overrideLaunchUrl;
        }

        if(uuid != null && launchUrl.startsWith("file:///android_asset/www/castl/castl/index.html")) {
            launchUrl += ";uuid=" + uuid;
        }

        pluginEntries = parser.getPluginEntries();
    }


    public String getOverrideLaunchUrl() {
        return overrideLaunchUrl;
    }

    public void setOverrideLaunchUrl(String overrideLaunchUrl) {
        this.overrideLaunchUrl = overrideLaunchUrl;
    }

    public String getLaunchUrl() {
        return launchUrl;
    }

    public void setLaunchUrl(String launchUrl) {
        this.launchUrl = launchUrl;
    }

    /**
     * Load the url into the webview, initializing the webview first if needed.
     *
     * @param url     to load
     */
    public void loadUrl(String url) {
        // Lazily builds the web view if onCreateView has not done so yet.
        if (appView == null) {
            init();
        }
        this.keepRunning = preferences.getBoolean("KeepRunning", true);
        appView.loadUrlIntoView(url, true);
    }


    /**
     * Called by the system when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {

        // Posted with native scope, so this fragment's own publishAppNotification ignores it and
        // it is not echoed into the page.
        ActionNotification onWebViewDestroyed = new ActionNotification();
        onWebViewDestroyed.setScope(AppNotification.Scope.android_native);
        onWebViewDestroyed.setAction("webViewDestroyed");
        onWebViewDestroyed.setTarget(uuid);
        org.greenrobot.eventbus.EventBus.getDefault().post(onWebViewDestroyed);

        // Unregistered before super.onDestroy, so no further notifications are evaluated in a web
        // view that is being destroyed.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        // The host context is told only if it implements OnWebViewDestroyedListener; otherwise the
        // failed cast is just logged.
        try {
            ((OnWebViewDestroyedListener)this.getContext()).onWebViewDestroyed(uuid);
        } catch(ClassCastException cce) {
            cce.printStackTrace();
        }
        super.onDestroy();

        // The web view is destroyed last, after the fragment's own teardown.
        if (appView != null) {
            try {
                appView.handleDestroy();
            } catch(NullPointerException npe) {
                npe.printStackTrace();
            }
        }
    }

    /**
     * Called when a message is posted to the Cordova interface.
     */
    public Object onMessage(String id, Object data) {
        // Reached through the Cordova interface built in makeCordovaInterface. It always returns
        // null, and the "exit" message is ignored so the fragment stays.
        if ("onReceivedError".equals(id)) {
            // The data is expected to be a JSONObject with errorCode, description and url; a
            // missing key is only logged.
            JSONObject d = (JSONObject) data;
            try {
                this.onReceivedError(d.getInt("errorCode"), d.getString("description"), d.getString("url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("exit".equals(id)) {

        } else if("onRenderProcessGone".equals(id)) {
            // The renderer crash is announced natively, with this fragment's uuid as the window.
            AppNotification crashed = new AppNotification();
            crashed.setName(AppNotification.WEBVIEW_RENDERER_CRASHED_NOTIFICATION);
            crashed.setScope(AppNotification.Scope.android_native);
            crashed.setWindowUuid(getUuid());
            org.greenrobot.eventbus.EventBus.getDefault().post(crashed);
        }
        return null;
    }

    /**
     * Wraps the event as {"event": ev, "data": data}. Posting to the view runs the JavaScript on
     * the UI thread. Example: ev "msg" with data {"a":1} calls
     * socketHandler({"event":"msg","data":{"a":1}}) if the page defines it.
     */
    public void triggerSockerHandlerForEvent(String ev, JsonElement data) {
        com.google.gson.JsonObject eventJSON = new com.google.gson.JsonObject();
        eventJSON.addProperty("event", ev);
        eventJSON.add("data", data);

        this.getAppView().getView().post(new Runnable() {
            @Override
            public void run() {
                getAppView().getEngine().evaluateJavascript("if (window['castl'] && window['castl']['socketHandler']) {window['castl']['socketHandler'](" + eventJSON + ");} else {console.log('ERROR triggerSockerHandlerForEvent.');}", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        LOG.d(TAG, "onReceiveValue " + value);
                    }
                });
            }
        });
    }

    /**
     * Shows the configured errorUrl page if there is one, otherwise shows a fatal dialog for every
     * error except a host lookup failure.
     */
    public void onReceivedError(final int errorCode, final String description, final String failingUrl) {
        final CordovaFragment me = this;

        // If errorUrl specified, then load it
        final String errorUrl = preferences.getString("errorUrl", null);
        // Comparing with failingUrl stops an endless reload when the error page itself fails to
        // load.
        if ((errorUrl != null) && (!failingUrl.equals(errorUrl)) && (appView != null)) {
            // Load URL on UI thread
            if(getActivity() == null) {
                return;
            }

            me.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    me.appView.showWebPage(errorUrl, false, true, null);
                }
            });
        }
        // If not, then display error dialog
        else {
            // Host lookup failures leave the page as it is with no dialog. Other errors hide the
            // web view and show a dialog whose OK button finishes the activity.
            final boolean exit = !(errorCode == WebViewClient.ERROR_HOST_LOOKUP);
            if(getActivity() == null) {
                return;
            }
            me.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if(exit)
                    {
                        me.appView.getView().setVisibility(View.GONE);
                        me.displayError("Application Error", description + " (" + failingUrl + ")", "OK", exit);
                    }
                }
            });
        }
    }

    /**
     * Relies on onCreate having loaded preferences. The contentView check keeps the same web view
     * when the view is recreated, but autoLoad reloads launchUrl on every call.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Check if LOG level was set in config.xml and set if available.
        LOG.setLogLevel(preferences.getString("loglevel", "ERROR"));

        if (contentView == null) {
            this.init();
        }
        if (autoLoad) {

            this.loadUrl(this.launchUrl);
        }
        return contentView;
    }

    /**
     * No-op hook.
     */
    public void ready() {

    }

    /**
     * Called by the system when the device configuration changes while your activity is running.
     *
     * @param newConfig		The new device configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(appView == null) {
            return;
        }

        PluginManager pluginManager = appView.getPluginManager();
        // Configuration changes reach the plugins only after the web view exists.
        if (pluginManager != null) {
            pluginManager.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(appView != null) {
            appView.getPluginManager().postMessage("onCreateOptionsMenu", menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if(appView != null) {
            appView.getPluginManager().postMessage("onPrepareOptionsMenu", menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(appView != null) {
            appView.getPluginManager().postMessage("onOptionsItemSelected", item);
        }
        // Returns true for every item, so the menu event is marked handled even when no plugin
        // reacts.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(appView == null) {
            return;
        }
        appView.handleStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(appView == null) {
            return;
        }
        appView.handleStop();
    }

    /**
     * Called when the fragment will start interacting with the user.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(appView == null) {
            return;
        }
        // Focuses the window's decor view, then resumes the web view according to keepRunning.
        getActivity().getWindow().getDecorView().requestFocus();
        appView.handleResume(this.keepRunning);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // need to activate preferences before super.onCreate to avoid "requestFeature() must be called before adding content" exception
        loadConfig();
        if(getArguments() != null) {

            if (getArguments().getString("url") != null) {
                this.overrideLaunchUrl = getArguments().getString("url");
                this.launchUrl = getArguments().getString("url") + (uuid != null ? ";uuid=" + uuid : "");
            } else if (getArguments().getString("type") != null) {
                type = CastlRestClient.getGson().fromJson(getArguments().getString("type"), CastlCordovaFragmentType.class);
                if (getArguments().getString("params") != null) {
                    Object[] _params = CastlRestClient.getGson().fromJson(getArguments().getString("params"), Object[].class);
                    this.overrideLaunchUrl = type.getLoadingUrl(_params);
                    this.launchUrl = type.getLoadingUrl(_params) + (uuid != null ? ";uuid=" + uuid : "");
                }
            }
        }

        if(!legacyLoading) {
            this.launchUrl = "file:///android_asset/www/castl/castl/index.html#/loading;uuid=" + uuid;
        }


        boolean setFullscreen = preferences.getBoolean("SetFullscreen", false);
        if(setFullscreen) { // Handle deprecated preference for backward compatibility.
            // The legacy SetFullscreen preference is checked before Fullscreen; when neither is
            // set, the window is forced out of fullscreen.
            getActivity().getWindow().setFlags(1024, 1024);
        } else if (preferences.getBoolean("Fullscreen", false)) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }

        super.onCreate(savedInstanceState);

        // Created after super.onCreate; its saved state comes from the bundle written by
        // onSaveInstanceState.
        cordovaInterface = makeCordovaInterface();
        if (savedInstanceState != null) {
            cordovaInterface.restoreInstanceState(savedInstanceState);
        }

        // Paired with the unregister in onDestroy; publishAppNotification is the subscriber.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);

    }

    public CordovaInterfaceImpl makeCordovaInterface() {
        // Casts the host activity to AppCompatActivity, so the fragment must be hosted by one.
        // Plugin messages are routed back to this fragment's onMessage.
        return new CordovaInterfaceImpl((androidx.appcompat.app.AppCompatActivity) getActivity()) {
            @Override
            public Object onMessage(String id, Object data) {
                return CordovaFragment.this.onMessage(id, data);
            }
        };

    }

    /**
     * Called by the system with the result of a permission request.
     *
     * @param requestCode		The request code originally supplied with the permission request.
     * @param permissions		The requested permissions.
     * @param grantResults		The grant results for the corresponding permissions
     *                          which is either PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)  {
        try {
            // A JSONException from a plugin is only logged.
            cordovaInterface.onRequestPermissionResult(requestCode, permissions, grantResults);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The request code is recorded before launching so the Cordova interface can route the
        // result back to the plugin that asked for it.
        cordovaInterface.setActivityResultRequestCode(requestCode);
        super.startActivityForResult(intent, requestCode);
    }

    // Inherited from Fragment
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        cordovaInterface.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Cordova's state goes into the same bundle that onCreate restores from.
        cordovaInterface.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    public boolean isLockHorizontalScrolling() {
        return lockHorizontalScrolling;
    }

    public void setLockHorizontalScrolling(boolean lockHorizontalScrolling) {
        this.lockHorizontalScrolling = lockHorizontalScrolling;
        // Without a web view the new value is applied later by init.
        if(this.appView != null) {
            this.applyScrollRestrictions();
        }
    }

    public boolean isLockVerticalScrolling() {
        return lockVerticalScrolling;
    }

    public void setLockVerticalScrolling(boolean lockVerticalScrolling) {
        this.lockVerticalScrolling = lockVerticalScrolling;
        if(this.appView != null) {
            this.applyScrollRestrictions();
        }
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Only stores the view; createViews is what calls this.
     */
    public void setContentView(View contentView) {
        this.contentView = contentView;
    }


    /**
     * Delivered on the main thread. Native-scope notifications are skipped, including the ones
     * this fragment posts itself; target-scope ones pass only when their window uuid equals this
     * fragment's uuid. Anything else is serialized with Gson and handed to
     * window.castl.notificationHandler, which requires appView to exist.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void publishAppNotification(final AppNotification notification) {
        app.auth.AppLogger.debug(TAG,"onAppNotification " + notification);
        if(notification == null || AppNotification.Scope.android_native.equals(notification.getScope())) {
            return;
        }

        final String data = CastlRestClient.getGson().toJson(notification);
        if(AppNotification.Scope.target.equals(notification.getScope())) {
            // Example: a target notification for window "abc" reaches only the fragment whose uuid
            // is "abc"; every other fragment returns here.
            if(!this.getUuid().equals(notification.getWindowUuid())) {
                app.auth.AppLogger.debug(TAG,"Notification target (" + this.getUuid() + ") not met, canceling.");
                return;
            } else {
                app.auth.AppLogger.debug(TAG,"Notification target met, proceeding.");
            }
        }

        final CordovaWebView webView = this.getAppView();
        webView.getView().post(new Runnable() {
            @Override
            public void run() {
                app.auth.AppLogger.debug(TAG,"POSTING " + data);
                getAppView().getEngine().evaluateJavascript("if (window['castl'] && window['castl']['notificationHandler']) {window['castl']['notificationHandler'](" + data + ");} else {console.log('ERROR publishAppNotification.');}", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {

                    }
                });
            }
        });
    }

    public CastlWebView getAppView() {
        return appView;
    }

    public boolean isAutoLoad() {
        return autoLoad;
    }

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    @Override
    public String toString() {
        // The uuid is appended so log lines, including CordovaFragmentInstanceManager's toString,
        // can tell instances apart.
        return super.toString() + " " + uuid;
    }

}
