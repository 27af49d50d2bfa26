package app.driver.ui;

/**
 * A no-op task for callers that need an A1.a_2 but have nothing to run.
 */
public final class EmptyTask implements io.reactivex.rxjava3.functions.Action {
    @Override
    public final void run() {
        // Nothing to do
    }
}
