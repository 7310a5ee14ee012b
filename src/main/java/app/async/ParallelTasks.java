package app.async;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Service class to process multiple tasks in parallel and respond asynchronously on the main
 * thread when all tasks have completed.
 */
public class ParallelTasks {

    /**
     * Contains all of the tasks to be run in parallel.
     */
    public ParallelTask[] tasks;

    /**
     * The callback to execute when all tasks have completed.
     */
    public MainThreadCallback callback;

    /**
     * Contains the total number of completed tasks.
     */
    public int completedCount = 0;

    /**
     * Contains the results, which are ordered according to the indices of their tasks.
     */
    public Object[] results;

    /**
     * The switch that denotes when the task list is finished.
     */
    public boolean finished = false;

    /**
     * Abstract that implements a single task to be executed in an array of parallel tasks.
     */
    public static abstract class ParallelTask {

        /**
         * The execution method to be implemented to trigger a parallel call.
         *
         * @param callback The callback that will be notified when the task completes.
         */
        public abstract void execute(MainThreadCallback callback);

    }

    /**
     * Attempts to execute each of the tasks defined in the given task array and returns the
     * result list to the specified callback when all tasks have completed.
     *
     * @param tasks The tasks to execute in parallel.
     * @param callback The callback to execute upon completion or error.
     */
    public ParallelTasks(ParallelTask[] tasks, MainThreadCallback callback) {
        // Tasks start from the constructor, so every field must be set before executeAll. results
        // is sized to match tasks.
        this.tasks = tasks;
        this.callback = callback;
        results = new Object[tasks.length];
        executeAll();
    }

    /**
     * Invokes a error on the listening callback instance to signal to traverse back
     * up the chain.
     *
     * @param error The error object to propagate to the callback instance.
     */
    public final void fail(Throwable error) {
        // Do nothing if we have already finished, so that only the first error or the final
        // result reaches the callback.
        if (finished) {
            return;
        }

        // Setting finished first makes later successes and errors from other tasks return without
        // reaching the callback.
        finished = true;
        callback.fulfill(error);
    }


    public final void executeAll() {
        for (int index = 0; index < tasks.length; index++) {
            // Each task gets its own index copy, so its result lands in its own slot whatever
            // order the tasks finish in.
            final int taskIndex = index;
            try {
                // The per-task callbacks use the main looper, so results and completedCount only
                // change on the main thread.
                tasks[index].execute(new MainThreadCallback() {

                    @Override
                    public void onError(Throwable error) {
                        ParallelTasks.this.fail(error);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        if (finished) {
                            return;
                        }
                        results[taskIndex] = result;
                        completedCount++;
                        // This fulfills once every slot is counted. For example, with 3 tasks the
                        // third success delivers a new list of the three results.
                        if (completedCount == tasks.length) {
                            finished = true;
                            callback.fulfill(new ArrayList<>(Arrays.asList(results)));
                        }
                    }

                });
            } catch (Throwable error) {
                // A task that throws while starting fails the whole group. Later tasks still
                // execute, but their outcomes are ignored.
                fail(error);
            }
        }
    }

}
