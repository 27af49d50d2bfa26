package app.driver.ui;

/**
 * A no-op task for callers that need an Action but have nothing to run.
 */
public final class EmptyTask implements io.reactivex.rxjava3.functions.Action {
    @Override
    public final void run() {
        // Nothing to do
    }
}
