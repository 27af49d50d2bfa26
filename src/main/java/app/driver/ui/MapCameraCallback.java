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

    @Override public void onMapReady(GoogleMap mapHolder) {
        LatLng latlng;
        GoogleMap googleMap = mapHolder;
        FSDriverActivity a = activity;
        if (a.latitude == 0.0 || a.longitude == 0.0) {
            // Fallback position while no location is known
            latlng = new LatLng(57.048708, 9.922516);
        }
        else {
            latlng = new LatLng(a.latitude, a.longitude);
        }

        try {
            googleMap.setMyLocationEnabled(true);
        }
        catch (SecurityException e) {
            Toast.makeText(a.getApplicationContext(),
                    "Permission for Location Service not granted!", Toast.LENGTH_LONG)
                    .show();
        }
        CameraUpdate update = CameraUpdateFactory.newLatLng(latlng);
        googleMap.moveCamera(update);
    }
}
