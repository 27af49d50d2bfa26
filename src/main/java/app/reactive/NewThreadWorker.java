/*
 * Each worker owns one scheduled thread. schedule hands a task to it with its delay and returns a
 * handle that cancels only that task; dispose shuts the thread down once.
 */
package app.reactive;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Worker that runs its tasks on one thread of its own. */
public class NewThreadWorker extends Scheduler.Worker {
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    public volatile boolean disposed;

    @Override
    public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
        java.util.concurrent.Future<?> task = executor.schedule(run, delay, unit);
        // cancel(true) also interrupts the task if it is already running.
        return () -> task.cancel(true);
    }

    @Override
    public void dispose() {
        // The flag stops a second shutdown, and volatile makes it visible across threads.
        if (!disposed) {
            disposed = true;
            executor.shutdownNow();
        }
    }
}
