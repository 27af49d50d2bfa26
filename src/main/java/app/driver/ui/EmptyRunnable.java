package app.driver.ui;

import functions.Action;
import ssd.android.FSDriver;

public final class EmptyRunnable implements Action {
    @Override
    public void run() {
        int debugMode = FSDriver.DEBUG_MODE;
    }
}
