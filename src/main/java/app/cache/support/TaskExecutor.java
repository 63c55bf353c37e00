/*
 * Lazily creates four thread pools, cached, fixed, scheduled and single, behind one shared
 * instance, each on first use of its execute method. executeCached alone guards creation with a
 * lock. It also hands work to a background thread only when called from the main thread.
 */
package app.cache.support;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskExecutor {

    private TaskExecutor() {

    }

    private ExecutorService fixedPool;
    private ExecutorService cachedPool;
    private ExecutorService scheduledPool;
    private ExecutorService singlePool;

    private static volatile TaskExecutor instance;

    public static TaskExecutor getInstance() {

        if (instance == null) {

            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }

        return instance;
    }

    // Runs off the main thread only when called from it; otherwise runs inline.
    public void executeCached(Runnable command) {

        // Double-checked under the instance lock, so two first callers do not each create a pool.
        if (cachedPool == null) {
            synchronized (this) {
                if (cachedPool == null) {
                    cachedPool = Executors.newCachedThreadPool();
                }
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cachedPool.execute(command);
        } else {
            command.run();
        }
    }

    public void executeFixed(Runnable command) {

        if (fixedPool == null) {
            // Created on first call with five threads; further tasks queue until a thread is free.
            fixedPool = Executors.newFixedThreadPool(5);
        }
        fixedPool.execute(command);
    }

    public void executeScheduled(Runnable command) {

        // Used only through execute, so tasks run at once without any delay or period.
        if (scheduledPool == null) {
            scheduledPool = Executors.newScheduledThreadPool(5);
        }
        scheduledPool.execute(command);
    }

    public void executeSingle(Runnable command) {

        if (singlePool == null) {
            // A single worker thread, so tasks run one at a time in submission order.
            singlePool = Executors.newSingleThreadExecutor();
        }
        singlePool.execute(command);
    }
}
