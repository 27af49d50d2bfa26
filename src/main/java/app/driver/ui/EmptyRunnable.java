/*
 * A no-op Action for RxJava callbacks that need a completion handler but have nothing to do.
 */
package app.driver.ui;

import io.reactivex.rxjava3.functions.Action;

public final class EmptyRunnable implements Action {
    @Override
    public void run() {
    }
}
