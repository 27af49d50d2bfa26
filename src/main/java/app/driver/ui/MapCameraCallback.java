package app.driver.ui;

import android.os.RemoteException;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import common.MapReadyCallback;
import mapcore.MapFactories;
import mapdelegate.CameraUpdateDelegate;
import mapdelegate.GoogleMapHandle;
import maperror.MapException;
import mapview.MapHolder;
import mapwrapper.CameraUpdateHandle;
import ssd.android.FSDriverActivity;

public final class MapCameraCallback implements MapReadyCallback {
    public final FSDriverActivity activity;
    public MapCameraCallback(FSDriverActivity activity) {
        this.activity = activity;
    }

    @Override public void onMapReady(MapHolder mapHolder) {
        LatLng latlng;
        GoogleMapHandle googleMap = (GoogleMapHandle) mapHolder.value;
        FSDriverActivity a = activity;
        if (a.latitude == 0.0 || a.longitude == 0.0) {
            // Fallback position while no location is known
            latlng = new LatLng(57.048708, 9.922516);
        }
        else {
            latlng = new LatLng(a.latitude, a.longitude);
        }

        try {
            try {
                googleMap.enableMyLocation();
            }
            catch (RemoteException e) {
                throw new MapException(e);
            }
        }
        catch (SecurityException e) {
            Toast.makeText(a.getApplicationContext(),
                    "Permission for Location Service not granted!", Toast.LENGTH_LONG)
                    .show();
        }
        CameraUpdateHandle update;
        try {
            CameraUpdateDelegate factory = MapFactories.cameraUpdateDelegate;
            MapFactories.checkInitialized(factory, "CameraUpdateFactory is not initialized");
            update = factory.newLatLng(latlng);
            MapFactories.checkNotNull(update);
        }
        catch (RemoteException e) {
            throw new MapException(e);
        }
        try {
            googleMap.moveCamera(update);
        }
        catch (RemoteException e) {
            throw new MapException(e);
        }
    }
}
