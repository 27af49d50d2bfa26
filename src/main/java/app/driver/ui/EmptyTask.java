package app.driver.ui;

/**
 * A no-op task for callers that need an A1.a_2 but have nothing to run.
 */
public final class EmptyTask implements A1.a_2 {
    @Override
    public final void run() {
        // Nothing to do
    }
}
