/*
 * Periodic map refresh: each run asks the activity's map fragment for its map with a
 * RouteMapReadyCallback. It then reposts itself on the map handler one second later, but only
 * while tracking and the Google map preference are both on.
 */
package app.driver.ui;

import com.google.android.gms.maps.SupportMapFragment;

import ssd.android.FSDriver;
import ssd.android.FSDriverActivity;

public final class MapRefreshRunnable implements Runnable {
    public final FSDriverActivity activity;

    public MapRefreshRunnable(FSDriverActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        SupportMapFragment mapFragment = activity.mapFragment;
        if (mapFragment != null)
            mapFragment.getMapAsync(new RouteMapReadyCallback(this));

        FSDriver driver = activity.mDriver;

        // Kør rekursivt hvert sekund
        if ((driver.tracking) && (driver.preferences.store.useGoogleMap.value.booleanValue())) {
            activity.mapHandler.postDelayed(this, /*Millis*/1000);
        }
    }
}
