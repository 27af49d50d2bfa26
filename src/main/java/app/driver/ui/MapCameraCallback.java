/*
 * Centres the map on the activity's last known position once the map is ready, and turns on the
 * my-location layer when location permission allows it.
 */
package app.driver.ui;

import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import ssd.android.FSDriverActivity;

public final class MapCameraCallback implements OnMapReadyCallback {
    public final FSDriverActivity activity;
    public MapCameraCallback(FSDriverActivity activity) {
        this.activity = activity;
    }

    @Override public void onMapReady(GoogleMap googleMap) {
        LatLng latlng;
        // Either coordinate being exactly 0.0 counts as no position, so the fixed fallback is
        // used.
        if (activity.latitude == 0.0 || activity.longitude == 0.0) {
            // Fallback position while no location is known
            latlng = new LatLng(57.048708, 9.922516);
        }
        else {
            latlng = new LatLng(activity.latitude, activity.longitude);
        }

        try {
            // Without location permission this throws SecurityException. A toast reports it, and
            // the camera is still moved.
            googleMap.setMyLocationEnabled(true);
        }
        catch (SecurityException e) {
            Toast.makeText(activity.getApplicationContext(),
                    "Permission for Location Service not granted!", Toast.LENGTH_LONG)
                    .show();
        }
        // newLatLng changes only the camera target and keeps the current zoom.
        CameraUpdate update = CameraUpdateFactory.newLatLng(latlng);
        googleMap.moveCamera(update);
    }
}
