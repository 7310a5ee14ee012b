/*
 * Serializes the creation of Cordova fragments. Callers put a manager in a normal or a priority
 * queue, and the priority queue is always served before the normal one. handleRequests builds a
 * new INIT fragment for the current head and hands it to that manager, but leaves the head in its
 * queue. The head is removed only by ready, by failed, or by a ten-second timeout posted on the
 * shared Handler, and each of these then calls handleRequests for the next head.
 */
package rocks.castl.castl.cordova;

import android.os.Handler;

import java.util.concurrent.ConcurrentLinkedQueue;

import app.analytics.AnalyticsProvider;

public class CordovaFragmentInstanceManagerQueue {
    private static ConcurrentLinkedQueue<CordovaFragmentInstanceManager> requests = new ConcurrentLinkedQueue<>();
    private static ConcurrentLinkedQueue<CordovaFragmentInstanceManager> priorityRequests = new ConcurrentLinkedQueue<>();
    private static Handler handler = new Handler();
    private static long startHandlingTime;

    public static String TAG = "CordovaFragmentInstanceManagerQueue";

    private static AnalyticsProvider firebaseAnalyticsProvider;

    // in case fragment doesn't respond
    private static Runnable safety = () -> {
        // Drops the priority head if there is one, otherwise the normal head, then serves whatever
        // is at the front next.
        if (priorityRequests.poll() == null) {
            requests.poll();
        }
        handleRequests();
    };

    /**
     * Removes the given manager wherever it sits in its queue, not only at the head, then calls
     * handleRequests, which serves the current head again.
     */
    public static void failed(CordovaFragmentInstanceManager cordovaFragmentInstanceManager) {

        if (!priorityRequests.remove(cordovaFragmentInstanceManager)) {
            requests.remove(cordovaFragmentInstanceManager);
        }

        handleRequests();
    }

    /**
     * Peeks and never removes, so the head stays queued until ready, failed or the timeout
     * advances it. Removing the pending timeout first keeps at most one timeout posted at a time.
     */
    private static synchronized void handleRequests()   {
        // remove the safety, clear it
        handler.removeCallbacks(safety);

        CordovaFragmentInstanceManager nextReq = null;
        if (priorityRequests.size() > 0) {
            nextReq = priorityRequests.peek();
        } else {
            nextReq = requests.peek();
        }

        if (nextReq != null) {
            // do the attach
            CastlCordovaFragment fragment = CastlCordovaFragment.newInstance(CastlCordovaFragmentType.INIT);

            // The fragment keeps the manager it was built for, and the manager then receives the
            // fragment through onInstance.
            fragment.setCordovaFragmentInstanceManager(nextReq);

            nextReq.onInstance(fragment);

            // move on after ten seconds if the request never reports back
            handler.postDelayed(safety, 10000);
        }
    }

    public static void initAnalytics(AnalyticsProvider analyticsProvider) {
        firebaseAnalyticsProvider = analyticsProvider;
    }

    /**
     * Polls the head of whichever queue contains the manager, so the removed entry is that manager
     * only when it is at the head.
     */
    public static void ready(CordovaFragmentInstanceManager cordovaFragmentInstanceManager) {

        if (priorityRequests.contains(cordovaFragmentInstanceManager)) {
            priorityRequests.poll();
        } else if (requests.contains(cordovaFragmentInstanceManager)) {
            requests.poll();
        }

        handleRequests();
    }

    /**
     * Processing starts here only when this entry is the only one in both queues. For example,
     * with both queues empty, the add makes the size 1 and the request is served at once.
     * Otherwise it waits until earlier entries are advanced.
     */
    public static synchronized void requestCordovaFragment(CordovaFragmentInstanceManager cordovaFragmentInstanceManager) {
        requests.add(cordovaFragmentInstanceManager);

        if (requests.size() == 1 && priorityRequests.size() == 0) {
            startHandlingTime = System.currentTimeMillis();

            handleRequests();
        }
    }

    /**
     * Same as requestCordovaFragment, but the entry goes to the priority queue, which
     * handleRequests serves first.
     */
    public static synchronized void requestCordovaFragmentWithPriority(CordovaFragmentInstanceManager cordovaFragmentInstanceManager) {
        priorityRequests.add(cordovaFragmentInstanceManager);

        if (priorityRequests.size() == 1 && requests.size() == 0) {
            startHandlingTime = System.currentTimeMillis();

            handleRequests();
        }
    }
}
