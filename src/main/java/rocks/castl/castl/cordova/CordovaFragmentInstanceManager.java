package rocks.castl.castl.cordova;

import android.os.Handler;

import c.m.d.m_2;
import c.m.d.t;

import app.auth.f_2;

/**
 * Places one CastlCordovaFragment into a container view under a ready watchdog. Requests, failures
 * and readiness are reported to CordovaFragmentInstanceManagerQueue.
 */
public class CordovaFragmentInstanceManager {

    public static final String TAG = CordovaFragmentInstanceManager.class.getSimpleName();

    static {
        f_2.b(TAG);
    }

    private int viewId;
    private m_2 fragmentManager;
    private String fragmentTag;
    private CordovaFragmentInstanceListener cordovaFragmentInstanceListener;

    private boolean priority;

    public CordovaFragmentInstanceManager(m_2 fragmentManager, int viewId, CordovaFragmentInstanceListener cordovaFragmentInstanceListener, String fragmentTag) {
        this.fragmentManager = fragmentManager;
        this.viewId = viewId;
        this.cordovaFragmentInstanceListener = cordovaFragmentInstanceListener;
        this.fragmentTag = fragmentTag;

        readyWatchDog = () -> removeUnreadyFragment(fragmentManager);
    }

    private CastlCordovaFragment castlCordovaFragment;
    private int reloadCount;

    // Drops the fragment if it did not become ready in time.
    private void removeUnreadyFragment(m_2 fragmentManager) {
        if(castlCordovaFragment != null && castlCordovaFragment.isReady()) {
            return;
        }

        if(fragmentManager != null && castlCordovaFragment != null && castlCordovaFragment.isAdded()) {
            t transaction = fragmentManager.i();
            transaction.o(castlCordovaFragment);
            transaction.i();
        }
        castlCordovaFragment = null;
        reloadCount++;
    }

    /**
     * Bound to the looper of the constructing thread, so the manager must be built on a thread
     * that has one.
     */
    private Handler handler = new Handler();
    private Runnable readyWatchDog;


    /**
     * Clears the listener and fragment. After this, onFailed stops requesting again.
     */
    public void cancel() {
        this.handler.removeCallbacks(readyWatchDog);
        this.readyWatchDog = null;
        this.cordovaFragmentInstanceListener = null;
        this.castlCordovaFragment = null;
        this.cancelled = true;
    }

    private boolean cancelled;

    /**
     * Stops the watchdog and reports the failure. Unless cancelled, it retries in the same
     * priority mode as the last request.
     */
    public void onFailed()
    {
        f_2.a(TAG,"onFailed " + this);
        this.handler.removeCallbacks(readyWatchDog);
        CordovaFragmentInstanceManagerQueue.failed(this);
        if(cancelled) {
            return;
        } else if(priority) {
            requestWithPriority();
        } else {
            request();
        }
    }

    /**
     * The back key is disabled before the fragment is attached. The watchdog starts after the
     * transaction and removes the fragment if onReady does not arrive within 7500 ms.
     */
    public void onInstance(CastlCordovaFragment castlCordovaFragment) {
        this.castlCordovaFragment = castlCordovaFragment;
        this.castlCordovaFragment.setDisableBackKey(true);
        f_2.a(TAG,"onInstance " + this);
        castlCordovaFragment.setCordovaFragmentInstanceManager(this);
        if(fragmentManager != null) {
            t fragmentTransaction = this.fragmentManager.i();
            fragmentTransaction.c(this.viewId, castlCordovaFragment, this.fragmentTag);
            fragmentTransaction.n(castlCordovaFragment);
            fragmentTransaction.i();
        }
        this.handler.postDelayed(readyWatchDog, 7500);
    }

    /**
     * Stops the watchdog before notifying the queue and the listener.
     */
    public void onReady() {
        f_2.a(TAG,"onReady " + this);
        this.handler.removeCallbacks(readyWatchDog);
        CordovaFragmentInstanceManagerQueue.ready(this);
        cordovaFragmentInstanceListener.onCordovaFragment(this, castlCordovaFragment);
    }


    /**
     * <p>This method passes this instance to CordovaFragmentInstanceManagerQueue
     * to request a fragment.</p>
     */
    public void request() {
        this.priority = false;
        CordovaFragmentInstanceManagerQueue.requestCordovaFragment(this);
    }

    /**
     * <p>This method passes this instance to CordovaFragmentInstanceManagerQueue
     * to request a fragment with priority.</p>
     */
    public void requestWithPriority() {
        this.priority = true;
        CordovaFragmentInstanceManagerQueue.requestCordovaFragmentWithPriority(this);
    }

    @Override
    public String toString() {
        return super.toString() + "-" + fragmentTag + "; " + castlCordovaFragment + "; " + reloadCount;
    }
}
