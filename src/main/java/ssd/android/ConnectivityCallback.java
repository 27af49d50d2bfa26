/*
 * Network callback that asks the driver's current activity to refresh each time a network becomes
 * available; with no activity it does nothing.
 */
package ssd.android;

import android.net.ConnectivityManager;
import android.net.Network;

/**
 * network change notifications: when a network comes back, the main screen is asked to refresh
 */
public class ConnectivityCallback extends ConnectivityManager.NetworkCallback {
    private final FSDriver driver;

    public ConnectivityCallback(FSDriver driver) {
        this.driver = driver;
    }

    @Override
    public void onAvailable(Network network) {
        // Read into a local once, so the null check and the call act on the same activity.
        FSDriverActivity activity = driver.activity;
        if (activity != null) {
            activity.requestRefresh();
        }
    }
}
