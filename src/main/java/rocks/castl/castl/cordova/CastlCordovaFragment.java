/*
 * Hosts a Cordova web app in a fragment and feeds it JSON messages one at a time through the
 * page's window.castl.updateHandler function. triggerUpdateHandlerAsync queues messages such as
 * navigate routes and holds them until ready() marks the web view usable. The head message is then
 * evaluated as JavaScript. It stays at the head until updateHandlerComplete removes it, or until a
 * 2 second failover sends it again. The runningUpdateHandler flag stops a second message from
 * being sent while one awaits completion. CastlCordovaFragmentType turns a fragment type plus
 * parameters into a hash route, and instances can be found by uuid across nested fragment
 * managers.
 */
package rocks.castl.castl.cordova;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.greenrobot.eventbus.EventBus;

import app.analytics.AnalyticsLogger;
import app.analytics.AnalyticsProvider;
import app.auth.AppLogger;
import app.auth.PageUpdateListener;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;

import rocks.castl.castl.CastlApp;
import rocks.castl.castl.model.api.Profile;
import rocks.castl.castl.model.appnotification.ViewHiddenNotification;
import rocks.castl.castl.model.config.UpdatePageConfig;
import rocks.castl.castl.restclient.CastlCallback;
import rocks.castl.castl.restclient.CastlRestClient;

public class CastlCordovaFragment extends CordovaFragment {

    /**
     * The arguments hold a raw route, which onCreate prefers over the type form.
     */
    public static CastlCordovaFragment newInstance(String url) {
        CastlCordovaFragment frag = new CastlCordovaFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Type and params are stored as Gson JSON strings in the Bundle; onCreate decodes params as
     * Object[] and formats them into the type's route.
     */
    public static CastlCordovaFragment newInstance(CastlCordovaFragmentType type, Object... params) {
        CastlCordovaFragment frag = new CastlCordovaFragment();
        Bundle args = new Bundle();
        args.putString("type", CastlRestClient.getGson().toJson(type));
        args.putString("params", CastlRestClient.getGson().toJson(params));
        frag.setArguments(args);
        return frag;
    }

    public static final String TAG = CastlCordovaFragment.class.getSimpleName();


    static {
        AppLogger.enableTag(TAG);
    }

    /**
     * Depth-first search of fm and of each added fragment's child manager for the first
     * CastlCordovaFragment with a matching uuid. It returns null when nothing matches, and depth
     * is only incremented, never used to stop the search.
     */
    @SuppressLint("RestrictedApi")
    public static CastlCordovaFragment findCastlCordovaFragmentByUUID(String uuid, FragmentManager fm, int depth) {
        if (uuid == null) {
            throw new IllegalArgumentException("UUID must not be null.");
        }

        List<Fragment> fragmentList = fm.getFragments();
        CastlCordovaFragment ret = null;


        if (fragmentList != null) {
            for (Fragment child : fm.getFragments()) {
                // A match found in the previous iteration, directly or in a nested manager, ends
                // the loop here, so later siblings are not searched.
                if (ret != null) {
                    return ret;
                }

                if (child == null) {
                    continue;
                }

                if (child instanceof CastlCordovaFragment) {
                    CastlCordovaFragment cordovaFragment = (CastlCordovaFragment) child;
                    if (uuid.equals(cordovaFragment.getUuid())) {
                        ret = cordovaFragment;
                    }
                }

                // descend into nested fragments
                if (ret == null && child.isAdded()) {
                    ret = findCastlCordovaFragmentByUUID(uuid, child.getChildFragmentManager(), depth + 1);
                }
            }

            return ret;
        } else {
            return ret;
        }

    }

    /**
     * Gets exactly one report: onReady when the page becomes ready, or onFailed if the fragment
     * detaches first; it is cleared after either.
     */
    private CordovaFragmentInstanceManager cordovaFragmentInstanceManager;
    public long dataId;
    public Profile.ProfileType profileType;

    /**
     * Set only by ready(); until then queued messages wait and handleReadyPackage ignores its
     * input.
     */
    private boolean ready;
    public String url;
    public CastlCordovaFragmentType type;

    /**
     * Taken in onCreate and used only to log how long loading took once ready() runs.
     */
    private long start;

    /**
     * When null or empty, onHiddenChanged reports the view as "webview." plus the uuid.
     */
    private String viewId = null;

    /**
     * The no-argument constructor binds this to the looper of the thread that constructs the
     * fragment; it runs the 2 second failover.
     */
    public Handler handler = new Handler();
    private int oldHeight;

    /**
     * Pairs one queued message with the callback that runs each time that message is sent to the
     * page.
     */
    public class UpdateHandlerPackage {
        public JsonElement data;
        public CastlCallback<Void> callback;

        public CastlCallback<Void> getCallback() {
            return callback;
        }

        public JsonElement getData() {
            return data;
        }

        public void setCallback(CastlCallback<Void> callback) {
            this.callback = callback;
        }

        public void setData(JsonElement data) {
            this.data = data;
        }

        @Override
        public String toString() {
            return this.getClass().getSimpleName() + " " + getData();
        }
    }

    /**
     * The head is the message currently being sent, and only updateHandlerComplete removes it.
     */
    private ConcurrentLinkedQueue<UpdateHandlerPackage> updateHandlerQueue = new ConcurrentLinkedQueue<>();
    /**
     * True from the moment a message is posted to the page until completion or failover, blocking
     * further sends meanwhile.
     */
    private boolean runningUpdateHandler;

    /**
     * Failover for when no completion arrives within 2 seconds of evaluation: it clears the busy
     * flag and retries. The head is not polled, so the same message is sent again and its callback
     * runs again.
     */
    public Runnable proceedUpdateHandlerQueue = new Runnable() {
        @Override
        public void run() {
            runningUpdateHandler = false;
            AppLogger.debug(TAG, "proceed update handler "+CastlCordovaFragment.this);
            triggerUpdateHandlerAsync(null, null);
        }
    };

    /**
     * Queues {"navigate": targetUrl} for the page, then clears the web view history 500 ms after
     * the message's callback runs.
     */
    private void navigate(String targetUrl) {
        JsonObject jo = new JsonObject();

        // String concatenation turns a null target into "null" rather than throwing.
        String fullTargetUrl = "" + targetUrl;
        if (getActivity() instanceof AnalyticsProvider) {

            // Analytics fire only when the hosting activity is an AnalyticsProvider; e.g.
            // "#/challenges/5/reply" logs CHALLENGE_PARTICIPATE, while a route without
            // "challenges" logs nothing.
            if (fullTargetUrl.contains("challenges") && fullTargetUrl.endsWith("reply")) {
                AnalyticsLogger.logEvent(getContext(), "CHALLENGE_PARTICIPATE");
            } else if (fullTargetUrl.contains("challenges") && fullTargetUrl.endsWith("share")) {
                AnalyticsLogger.logEvent(getContext(), "CHALLENGE_SHARE");
            } else if (fullTargetUrl.contains("challenges") && fullTargetUrl.endsWith("details")) {
                AnalyticsLogger.logEvent(getContext(), "CHALLENGE_DETAIL");
            }
        }

        jo.addProperty("navigate", fullTargetUrl);

        triggerUpdateHandlerAsync(jo, new CastlCallback() {
            @Override
            public void onResult(final Object object) {
                // The callback fires when the message is posted, not when the page acknowledges
                // it; history is cleared on the main thread 500 ms after that.
                CastlApp.postToMainThreadDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                clearHistory();
                            }
                        },
                        500
                );
            }

            private void clearHistory() {
                if (appView != null) {
                    appView.clearHistory();
                }
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A "url" argument wins over "type". Either one sets overrideLaunchUrl, plus a launchUrl
        // with ";uuid=" appended when the inherited uuid is set.
        if (getArguments() != null) {
            if (getArguments().getString("url") != null) {
                this.overrideLaunchUrl = getArguments().getString("url");
                launchUrl = getArguments().getString("url") + (uuid != null ? ";uuid=" + uuid : "");
            } else if (getArguments().getString("type") != null) {
                type = CastlRestClient.getGson().fromJson(getArguments().getString("type"), CastlCordovaFragmentType.class);

                // A type argument without params leaves both URLs unset here.
                if (getArguments().getString("params") != null) {
                    Object[] args = CastlRestClient.getGson().fromJson(getArguments().getString("params"), Object[].class);
                    this.overrideLaunchUrl = type.getLoadingUrl(args);
                    launchUrl = type.getLoadingUrl(args) + (uuid != null ? ";uuid=" + uuid : "");
                }
            }
        }

        // In non-legacy mode the web view starts on the bundled loading page, and the real route
        // follows as a queued navigate message.
        if (!legacyLoading) {
            launchUrl = "file:///android_asset/www/castl/castl/index.html#/loading;uuid=" + uuid;
        }

        // This message waits in the queue until ready() flushes it.
        if (overrideLaunchUrl != null && !"".equals(overrideLaunchUrl)) {
            JsonObject jo = new JsonObject();
            jo.addProperty("navigate", "" + this.overrideLaunchUrl);

            triggerUpdateHandlerAsync(jo, new CastlCallback() {
                @Override
                public void onResult(final Object object) {
                    CastlApp.postToMainThreadDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (appView != null) {
                                        appView.clearHistory();
                                    }
                                }
                            },
                            500
                    );
                }
            });
        }

        start = System.currentTimeMillis();
    }

    /**
     * Adds non-null data to the queue, then sends the head only if the fragment is ready and
     * nothing is in flight; calling with nulls just retries sending. The head's callback runs
     * synchronously right after the post, and the head stays queued.
     */
    public void triggerUpdateHandlerAsync(JsonElement data, CastlCallback callbackHandlerComplete) {
        if (data != null) {
            UpdateHandlerPackage uhp = new UpdateHandlerPackage();
            uhp.setData(data);
            uhp.setCallback(callbackHandlerComplete);
            updateHandlerQueue.add(uhp);
            AppLogger.debug(TAG, "triggerUpdateHandlerAsync add data " + updateHandlerQueue.size() + " " + uhp + " " + this);
        }

        if (!ready) {
            return;
        }

        if (!runningUpdateHandler && updateHandlerQueue.size() > 0) {
            UpdateHandlerPackage uhp = updateHandlerQueue.peek();
            AppLogger.debug(TAG, "triggerUpdateHandlerAsync processing data " + updateHandlerQueue.size() + " " + uhp + " " + this);
            if (uhp != null) {
                triggerUpdateHandler(uhp.getData());

                if (uhp.getCallback() != null) {
                    uhp.getCallback().onResult(null);
                }
            }
        }
    }

    /**
     * Marks a message in flight and evaluates it on the web view's thread via View.post; a null
     * payload does nothing and leaves the flag unchanged.
     */
    private void triggerUpdateHandler(final JsonElement data) {

        if (data == null) {
            return;
        }
        runningUpdateHandler = true;
        AppLogger.debug(TAG, "triggerUpdateHandler " + data.toString() + " " + this);

        getAppView().getView().post(
                () -> invokeUpdateHandler(data)
        );
    }

    /**
     * The JSON text is inserted as a JavaScript literal argument. If the page has not defined
     * castl.updateHandler, only a console error is logged, and the queue moves on only through the
     * failover.
     */
    private void invokeUpdateHandler(JsonElement data) {
        CordovaWebView webView = getAppView();
        CordovaWebViewEngine engine = webView.getEngine();

        engine.evaluateJavascript(
                "if (window['castl'] && window['castl']['updateHandler']) {" +
                        "window['castl']['updateHandler'](" + data.toString() + ");" +
                        "} else {" +
                        "console.log('ERROR triggerUpdateHandler.');" +
                        "}",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        AppLogger.debug(TAG, "triggerUpdateHandler onReceiveValue " + s + " " + CastlCordovaFragment.this);
                        // schedule failover
                        handler.postDelayed(proceedUpdateHandlerQueue, 2000);
                    }
                }
        );
    }

    public CordovaFragmentInstanceManager getCordovaFragmentInstanceManager() {
        return cordovaFragmentInstanceManager;
    }

    public long getDataId() {
        return dataId;
    }

    public CastlCordovaFragmentType getType() {
        return type;
    }

    public String getViewId() {
        return viewId;
    }

    /**
     * Ignored before ready() and for null. A positive dataId is stored, and a type then takes
     * precedence over a navigate route. STAGE_BANNER unlocks horizontal scrolling, BRIDGE_BANNER
     * locks it, and other types leave it unchanged.
     */
    public void handleReadyPackage(OnReadyPackage orp) {
        if (!ready) {
            return;
        }
        if (orp == null) {
            return;
        }

        if (orp.getDataId() > 0) {
            setDataId(orp.getDataId());
        }
        if (orp.getType() != null) {
            setTypeAndNavigate(orp.getType(), orp.getParams());
            switch (type) {
                case STAGE_BANNER:
                    setLockHorizontalScrolling(false);
                    break;
                case BRIDGE_BANNER:
                    setLockHorizontalScrolling(true);
                    break;
            }
        } else if (orp.getNavigate() != null) {
            navigate(orp.getNavigate());
        }
    }

    /**
     * Sends the same route as the INIT type, as a navigate message, without changing type.
     */
    public void initCastl() {
        navigate("#/loading");
    }

    public boolean isDisableScroll() {
        return getAppView().isDisableScroll();
    }

    public boolean isReady() {
        return ready;
    }

    @Override
    public void onDestroy() {
        AppLogger.debug(TAG, "onDestroy " + this);
        super.onDestroy();
    }

    /**
     * A fragment that detaches before ready() reports failure to its manager; after ready() the
     * manager is already null, so nothing is reported.
     */
    @Override
    public void onDetach() {
        if (!isReady()) {
            if (cordovaFragmentInstanceManager != null) {
                cordovaFragmentInstanceManager.onFailed();
            }
        }
        cordovaFragmentInstanceManager = null;
        super.onDetach();
    }

    /**
     * Broadcasts the visibility change on the default EventBus before delegating to the
     * superclass.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        ViewHiddenNotification vhn = new ViewHiddenNotification();

        if (TextUtils.isEmpty(viewId)) {
            vhn.setView("webview." + getUuid());
        } else {
            vhn.setView(viewId);
        }
        vhn.setHidden(hidden);

        EventBus.getDefault().post(vhn);
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Passes overrideLaunchUrl, which lacks the ";uuid=" suffix onCreate adds, to setLaunchUrl.
     */
    public void prepare() {
        setLaunchUrl(overrideLaunchUrl);
    }

    /**
     * Order matters: ready is set before the flush so triggerUpdateHandlerAsync no longer returns
     * early, and the manager is nulled so onDetach will not also report failure.
     */
    @Override
    public void ready() {
        super.ready();
        ready = true;
        AppLogger.debug(TAG, "cordova fragment ready " + this.toString() + " " + cordovaFragmentInstanceManager + " took " + (System.currentTimeMillis() - start));

        if (cordovaFragmentInstanceManager != null) {
            cordovaFragmentInstanceManager.onReady();
            cordovaFragmentInstanceManager = null;
        }

        triggerUpdateHandlerAsync(null, null);
    }

    /**
     * Without an appView nothing changes, so the type may stay null.
     */
    public void reset() {
        if (appView != null) {
            setTypeAndNavigate(CastlCordovaFragmentType.INIT);
        }
    }

    public void setCordovaFragmentInstanceManager(CordovaFragmentInstanceManager cordovaFragmentInstanceManager) {
        this.cordovaFragmentInstanceManager = cordovaFragmentInstanceManager;
    }

    public void setDataId(long dataId) {
        this.dataId = dataId;
    }

    public void setProfileType(Profile.ProfileType profileType) {
        this.profileType = profileType;
    }

    public void setType(CastlCordovaFragmentType type) {
        this.type = type;
    }

    /**
     * params fill the type's route template; with none, the template is used as is.
     */
    public void setTypeAndNavigate(CastlCordovaFragmentType type, Object... params) {
        AppLogger.debug(TAG, "setTypeAndNavigate " + type + " " + params);

        setType(type);
        navigate(params);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    @Override
    public String toString() {
        return uuid + " " + getType() + " " + (ready ? "ready" : "not ready") + " > " + getTag();
    }

    /**
     * Ends the in-flight message: cancels the pending failover, drops the head and sends the next
     * one; time is only logged.
     */
    public void updateHandlerComplete(long time) {
        handler.removeCallbacks(proceedUpdateHandlerQueue);
        updateHandlerQueue.poll();
        AppLogger.debug(TAG, "updateHandlerComplete " + this + " " + time);
        runningUpdateHandler = false;
        triggerUpdateHandlerAsync(null, null);
    }

    /**
     * A missing type is first handed to reset(), which sets INIT when an appView exists, before
     * the route is built.
     */
    private void navigate(Object... params) {
        if (getType() == null) {
            reset();
        }
        navigate(getType().getLoadingUrl(params));
    }

    /**
     * Each flag is applied only when non-null and is inverted into a lock, so
     * isScrollableHorizontal true unlocks horizontal scrolling. The config is then forwarded to a
     * parent that implements PageUpdateListener.
     */
    public void updatePage(UpdatePageConfig config) {
        if (config.getData().isScrollableHorizontal() != null) {
            setLockHorizontalScrolling(!config.getData().isScrollableHorizontal());
        }
        if (config.getData().isScrollableVertical() != null) {
            setLockVerticalScrolling(!config.getData().isScrollableVertical());
        }
        if (config.getData().getDelayInput() != null) {
            setForceInputDelay(config.getData().getDelayInput());
        }
        if (getParentFragment() instanceof PageUpdateListener) {
            ((PageUpdateListener) getParentFragment()).updatePage(config);
        }
    }
}
