package app.reactive;

import java.util.concurrent.TimeUnit;

public abstract class Scheduler {

    /**
     * Zero delay: the task is queued to run as soon as the worker allows.
     */
    public Disposable scheduleDirect(Runnable run) {
        return schedule(run, 0L, TimeUnit.NANOSECONDS);
    }

    public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
        // Each call creates a fresh worker. The returned DisposeTask disposes it after the
        // run, or earlier if released.
        Worker worker = createWorker();
        DisposeTask task = new DisposeTask(run, worker);
        worker.schedule(task, delay, unit);
        return task;
    }

    public abstract Worker createWorker();

    /**
     * Drift tolerance in minutes, overridable through the
     * "rx3.scheduler.drift-tolerance" system property.
     */
    private static final long DRIFT_TOLERANCE = 15;
    /**
     * Read once at class load and given in minutes; the default 15 becomes 900,000,000,000 ns.
     */
    private static final long DRIFT_TOLERANCE_NANOSECONDS =
            TimeUnit.MINUTES.toNanos(Long.getLong("rx3.scheduler.drift-tolerance", DRIFT_TOLERANCE));

    /**
     * Represents an independent worker of a scheduler that executes actions.
     */
    public abstract static class Worker implements Disposable {

        public Disposable schedule(Runnable run) {
            return schedule(run, 0L, TimeUnit.NANOSECONDS);
        }

        public abstract Disposable schedule(Runnable run, long delay, TimeUnit unit);

    }

    public static final class DisposeTask implements Disposable, Runnable {

        public final Runnable runnable;

        public final Worker worker;

        public Thread runner;

        public DisposeTask(Runnable runnable, Worker worker) {
            this.runnable = runnable;
            this.worker = worker;
        }

        @Override
        public void run() {
            // Recorded so dispose can tell whether it is being called from inside the task.
            runner = Thread.currentThread();
            try {
                runnable.run();
            } finally {
                // Runs even if the task throws, so each worker serves exactly one task.
                dispose();
                runner = null;
            }
        }

        @Override
        public void dispose() {
            if (runner == Thread.currentThread() && worker instanceof NewThreadWorker) {
                // Called from the worker's own thread: shut down gracefully instead of interrupting
                NewThreadWorker threadWorker = (NewThreadWorker) worker;
                // The disposed flag limits the shutdown to a single call, even when dispose runs
                // twice on this thread.
                if (!threadWorker.disposed) {
                    threadWorker.disposed = true;
                    threadWorker.executor.shutdown();
                }
                return;
            }
            // Any other thread or worker type uses the worker's own dispose.
            worker.dispose();
        }

    }

    public Scheduler() { }

}
