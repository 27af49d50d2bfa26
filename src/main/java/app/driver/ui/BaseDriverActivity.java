/*
 * Keeps the application's currentActivity pointing at the foreground subclass: onResume sets it,
 * while onPause and onDestroy clear it.
 */
package app.driver.ui;

import android.app.Activity;
import android.os.Bundle;

import ssd.android.FSDriver;

public abstract class BaseDriverActivity extends Activity {
    public FSDriver driverApp;

    /**
     * Initially sets the driver application.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        driverApp = (FSDriver) getApplication();
    }

    @Override
    public final void onPause() {
        // Cleared only if it still refers to this activity, so a pointer already set by another
        // activity is left alone.
        if (equals(driverApp.currentActivity)) {
            driverApp.currentActivity = null;
        }

        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        driverApp.currentActivity = this;
    }

    @Override
    public final void onDestroy() {
        // The same check as in onPause, because a destroyed activity may no longer be the
        // registered one.
        if (equals(driverApp.currentActivity)) {
            driverApp.currentActivity = null;
        }

        super.onDestroy();
    }
}
