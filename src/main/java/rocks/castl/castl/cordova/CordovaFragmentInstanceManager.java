/*
 * Obtains a CastlCordovaFragment through CordovaFragmentInstanceManagerQueue, attaches it hidden
 * to a container view and passes it to a listener once it reports ready. request and
 * requestWithPriority enqueue this manager, and onInstance receives a fragment, adds and hides it,
 * and arms a 7.5 second watchdog. onReady disarms the watchdog, tells the queue and calls the
 * listener; onFailed disarms it, tells the queue and requests again with the same priority unless
 * cancel has run. If the watchdog fires first, the unready fragment is removed and reloadCount
 * goes up.
 */
package rocks.castl.castl.cordova;

import android.os.Handler;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.auth.AppLogger;

public class CordovaFragmentInstanceManager {

    public static final String TAG = CordovaFragmentInstanceManager.class.getSimpleName();

    static {
        AppLogger.enableTag(TAG);
    }

    private int viewId;
    private FragmentManager fragmentManager;
    private String fragmentTag;
    private CordovaFragmentInstanceListener cordovaFragmentInstanceListener;

    /**
     * Remembers which kind of request was made last, so onFailed retries the same way.
     */
    private boolean priority;

    public CordovaFragmentInstanceManager(FragmentManager fragmentManager, int viewId, CordovaFragmentInstanceListener cordovaFragmentInstanceListener, String fragmentTag) {
        this.fragmentManager = fragmentManager;
        this.viewId = viewId;
        this.cordovaFragmentInstanceListener = cordovaFragmentInstanceListener;
        this.fragmentTag = fragmentTag;

        // Captures the constructor's fragmentManager, which is used when the watchdog fires.
        readyWatchDog = () -> removeUnreadyFragment(fragmentManager);
    }

    private CastlCordovaFragment castlCordovaFragment;
    /**
     * Counts watchdog removals; it only appears in toString.
     */
    private int reloadCount;

    // Drops the fragment if it did not become ready in time.
    private void removeUnreadyFragment(FragmentManager fragmentManager) {
        // A fragment that became ready in time is kept.
        if(castlCordovaFragment != null && castlCordovaFragment.isReady()) {
            return;
        }

        // The fragment is removed only if it was added, but the reference is cleared in every
        // case.
        if(fragmentManager != null && castlCordovaFragment != null && castlCordovaFragment.isAdded()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(castlCordovaFragment);
            transaction.commit();
        }
        castlCordovaFragment = null;
        reloadCount++;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this manager, and
     * the watchdog runs there.
     */
    private Handler handler = new Handler();
    private Runnable readyWatchDog;


    /**
     * After cancel, onReady no longer calls a listener and onFailed no longer requests again.
     */
    public void cancel() {
        this.handler.removeCallbacks(readyWatchDog);
        this.readyWatchDog = null;
        this.cordovaFragmentInstanceListener = null;
        this.castlCordovaFragment = null;
        this.cancelled = true;
    }

    private boolean cancelled;

    public void onFailed()
    {
        AppLogger.debug(TAG,"onFailed " + this);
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

    public void onInstance(CastlCordovaFragment castlCordovaFragment) {
        this.castlCordovaFragment = castlCordovaFragment;
        // A pooled fragment starts with the back key disabled.
        this.castlCordovaFragment.setDisableBackKey(true);
        AppLogger.debug(TAG,"onInstance " + this);
        castlCordovaFragment.setCordovaFragmentInstanceManager(this);
        if(fragmentManager != null) {
            FragmentTransaction fragmentTransaction = this.fragmentManager.beginTransaction();
            // Adding and hiding in one transaction lets the fragment load off screen until someone
            // shows it.
            fragmentTransaction.add(this.viewId, castlCordovaFragment, this.fragmentTag);
            fragmentTransaction.hide(castlCordovaFragment);
            fragmentTransaction.commit();
        }
        // The fragment has 7500 ms to reach onReady before removeUnreadyFragment drops it.
        this.handler.postDelayed(readyWatchDog, 7500);
    }

    public void onReady() {
        AppLogger.debug(TAG,"onReady " + this);
        this.handler.removeCallbacks(readyWatchDog);
        CordovaFragmentInstanceManagerQueue.ready(this);
        // The listener is null after cancel, so a late ready only reaches the queue.
        if(cordovaFragmentInstanceListener != null) {
            cordovaFragmentInstanceListener.onCordovaFragment(this, castlCordovaFragment);
        }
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
