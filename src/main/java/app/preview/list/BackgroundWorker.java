/*
 * Pairs an executor field with a main-thread executor. Only mainExecutor is set here; executor
 * stays null until something assigns it.
 */
package app.preview.list;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * The preview's two executors: executor runs the schedule loads off the main thread, and
 * mainExecutor hands each loaded list back to the main thread, where views may be touched.
 */
public final class BackgroundWorker {
    public ExecutorService executor;
    public final Executor mainExecutor;

    public BackgroundWorker(Context context) {
        // Tasks given to this executor are posted to the main looper of the context.
        mainExecutor = ContextCompat.getMainExecutor(context);
    }
}
