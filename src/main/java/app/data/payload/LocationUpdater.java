/*
 * Registers location listeners for updates every 1000 ms with no minimum distance. The
 * LocationManager is fetched lazily on first use, and each listener is kept in insertion order.
 */
package app.data.payload;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * utility class for retrieving location updates
 */
public class LocationUpdater {
    public LocationManager locationManager;
    public final Set<LocationListener> listeners = new LinkedHashSet<>();

    public void startUpdates(Context context, LocationListener listener) {
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        // A LinkedHashSet ignores a listener that is already present, but the request below is
        // still made for it again.
        listeners.add(listener);
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener);
        } catch (SecurityException e) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0f, listener);
        }
    }
}
