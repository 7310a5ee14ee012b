package app.async;

import java.util.ArrayList;
import java.util.List;

/**
 * Service class to process multiple tasks in chain and respond asynchronously on the main
 * thread when all tasks have completed.
 */
public class SequentialTasks {

    /**
     * The callback to execute when all tasks have completed.
     */
    public MainThreadCallback callback;

    /**
     * The array of steps to be run in sequence.
     */
    public Step[] steps;

    /**
     * The current index of the task to run.
     */
    public int index = 0;

    /**
     * Contains the results, which are ordered according to the indices of their tasks.
     */
    public List<Object> results;

    /**
     * Abstract that implements a single step in a chain of tasks to be executed.
     */
    public static abstract class Step {

        /**
         * The execution method to be implemented to trigger a chained call.
         *
         * @param callback The callback that will be notified when the current step completes.
         *
         * @param result The results from the previous step. If this is the first step, this value
         *               should be null.
         */
        public abstract void execute(MainThreadCallback callback, Object result);

    }

    /**
     * Attempts to execute each of the tasks defined in the given task array and returns the
     * result list to the specified callback when all tasks have completed.
     *
     *
     * @param callback The callback to execute upon completion or error.
     * @param steps The array of steps to run in sequence.
     */
    public SequentialTasks(Step[] steps, MainThreadCallback callback) {
        this.steps = steps;
        this.callback = callback;
        results = new ArrayList<>(steps.length);
        runStep();
    }

    /**
     * Step 0 receives null and step n receives the result of step n-1, so the third step gets
     * results.get(1).
     */
    public final void runStep() {
        Object result = null;

        if (index > 0) {
            result = results.get(index - 1);
        }

        try {
            steps[index].execute(new MainThreadCallback() {

                @Override
                public void onError(Throwable error) {
                    // An error stops the chain: no further step runs and partial results are not
                    // delivered.
                    callback.fulfill(error);
                }

                @Override
                public void onSuccess(Object result) {
                    results.add(result);

                    // Advancing index before runStep is what makes the next step read the result
                    // just added.
                    index++;

                    if (index >= steps.length) {
                        // The callback gets the same list instance that collected the results, not
                        // a copy.
                        callback.fulfill(results);
                    } else {
                        runStep();
                    }
                }

            }, result);
        } catch (Throwable e) {
            // A step that throws synchronously is reported the same way as one that calls onError.
            callback.fulfill(e);
        }
    }

}
