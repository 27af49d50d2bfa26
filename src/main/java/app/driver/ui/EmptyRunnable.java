package app.driver.ui;

import io.reactivex.rxjava3.functions.Action;
import ssd.android.FSDriver;

public final class EmptyRunnable implements Action {
    @Override
    public void run() {
        int debugMode = FSDriver.DEBUG_MODE;
    }
}
