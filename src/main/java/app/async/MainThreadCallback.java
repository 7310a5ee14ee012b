package app.async;

import android.os.Handler;
import android.os.Looper;

import java.text.ParseException;

/**
 * Callback that delivers the result or the error of an operation on the thread of a given looper.
 */
public abstract class MainThreadCallback {

    /**
     * The looper upon which this callback is to be executed.
     */
    private Looper looper;

    /**
     * Dispatches the given result to onSuccess, or to onError if the result is a Throwable or
     * onSuccess throws.
     *
     * @param result The result to dispatch.
     */
    private void executeFulfill(Object result) {
        // A Throwable result always goes to onError, so a Throwable can never be delivered as a
        // success value.
        if (result instanceof Throwable) {
            onError((Throwable)result);
        } else {
            // Anything onSuccess throws, including ParseException, goes to onError. Exceptions
            // thrown by onError itself are not caught here.
            try {
                onSuccess(result);
            } catch (Throwable e) {
                onError(e);
            }
        }
    }

    /**
     * Constructs a newly allocated MainThreadCallback object. The looper of the main thread
     * will be used to schedule all callbacks.
     */
    public MainThreadCallback() {
        // Callbacks built with this constructor always run on the main thread.
        this(Looper.getMainLooper());
    }

    /**
     * Constructs a newly allocated MainThreadCallback object.
     *
     * @param looper The looper instance to use to schedule all callbacks.
     */
    public MainThreadCallback(Looper looper) {
        this.looper = looper;
    }

    /**
     * Fulfills this callback asynchronously. If the thread opening the callback is the same as
     * the thread with which it was initialized, then this callback is executed directly, otherwise,
     * it is scheduled to run on the specified looper.
     *
     * @param result The result of the operation the callback represents.
     */
    public final void fulfill(final Object result) {
        // optimization case for the same thread
        if (Looper.myLooper() == looper) {
            // This runs synchronously on the looper's thread, so onSuccess or onError may finish
            // before fulfill returns.
            executeFulfill(result);
        } else {
            // post to the callback's looper
            (new Handler(looper)).post(new Runnable() {
                @Override
                public void run() {
                    // Otherwise a new Handler is made for each call, and the result is delivered
                    // later, in posting order on that looper.
                    executeFulfill(result);
                }
            });
        }
    }

    /**
     * Handles a callback event for a successive result, which may only trigger on the thread of
     * the looper the callback was constructed on.
     *
     * @param result The result of the operation the callback represents.
     */
    public abstract void onSuccess(Object result) throws ParseException;

    /**
     * Handles a callback event for a failed operation result, which may only trigger on the thread
     * of the looper the callback was constructed on.
     *
     * @param error The error, if any, occurred during the operation the callback represents.
     */
    public abstract void onError(Throwable error);

}
