/*
 * Redraws the route map once the fragment supplies a GoogleMap. The camera is centred on the
 * activity's position when the GPS is locked. Markers are rebuilt only when the selected route or
 * stop differs from the indexes the activity records as already drawn. Those indexes are then
 * updated, so the next one-second refresh skips redrawing unless the selection changed.
 */
package app.driver.ui;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import ssd.android.FSDriverActivity;
import ssd.android.befordring.Befordring;
import ssd.android.befordring.BefordringsStopType;
import ssd.android.delrute.DelRute;

public final class RouteMapReadyCallback implements OnMapReadyCallback {
    public final MapRefreshRunnable owner;

    public RouteMapReadyCallback(MapRefreshRunnable owner) {
        this.owner = owner;
    }

    /**
     * Updates the map once available: moves the camera to the current position and
     * places markers at the stop locations of the selected route.
     */
    @Override
    public final void onMapReady(GoogleMap googleMap) {
        FSDriverActivity activity = owner.activity;

        if (activity.gpsLocked) {
            final double latitude = activity.latitude;

            // A position of exactly 0,0 counts as no fix, so the camera stays put; one nonzero
            // coordinate is enough to move it.
            if ((latitude != 0) || (activity.longitude != 0)) {
                final double longitude = activity.longitude;
                LatLng latLng = new LatLng(latitude, longitude);
                // Fixed zoom level 15 with tilt and bearing 0 gives a flat, north-up view.
                int zoom = 15;
                CameraPosition cameraPosition = new CameraPosition(latLng, zoom, 0.0F, 0.0F);
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);

                // A failed map call throws a RuntimeRemoteException, which aborts the rest of this
                // update.
                googleMap.moveCamera(cameraUpdate);
            }
        }

        // For example, with route 2 and stop 4 already drawn, nothing is cleared until either
        // selection changes.
        if ((activity.shownRouteIndex != activity.routeAdapter.selectedIndex)
                || (activity.shownStopIndex != activity.stopAdapter.selectedPosition)) {
            googleMap.clear();

            int selectedIndex = activity.routeAdapter.selectedIndex;
            // An index of -1 means no route is selected, so the map is cleared and left without
            // markers.
            boolean selectedByIndex = (selectedIndex > -1);

            if (selectedByIndex) {
                DelRute route = activity.routeAdapter.selectedRoute;
                for (int i = 0; i < route.getBefordringer().size(); i++) {
                    Befordring befordring = route.getBefordringer().get(i);
                    // Stops of type bstBefordring get no marker; every other non-pick-up type is
                    // coloured as a drop-off.
                    if (befordring.getStopType() != BefordringsStopType.bstBefordring) {
                        float color;
                        // Hue 120 for an unselected pick-up, 240 for any other unselected stop,
                        // and 0 for the stop whose index equals the stop adapter's selected
                        // position.
                        if (befordring.getStopType() == BefordringsStopType.bstOp) // Op
                        {
                            if (activity.stopAdapter.selectedPosition != i)
                                color = 120.0F;
                            else // Valgt marker
                                color = 0.0F;
                        } else // Af
                        {
                            if (activity.stopAdapter.selectedPosition != i)
                                color = 240.0F;
                            else // Valgt  marker
                                color = 0.0F;
                        }

                        // The loop index is compared with the stop adapter's position, so stop
                        // positions are taken to follow the order of getBefordringer.
                        double lat = route.getBefordringer().get(i).getLatitude();
                        double lon = route.getBefordringer().get(i).getLongitude();
                        LatLng stopPosition;
                        stopPosition = new LatLng(lat, lon);
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(stopPosition);
                        BitmapDescriptor markerIcon = BitmapDescriptorFactory.defaultMarker(color);
                        markerOptions.icon(markerIcon);

                        // Place marker
                        googleMap.addMarker(markerOptions);
                    }
                }
            }

            // Recorded even when no route is selected, so a map already cleared for index -1 is
            // not cleared again on the next refresh.
            activity.shownRouteIndex = activity.routeAdapter.selectedIndex;
            activity.shownStopIndex = activity.stopAdapter.selectedPosition;
        }
    }
}
