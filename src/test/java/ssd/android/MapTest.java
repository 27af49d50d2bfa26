/*
 * Runs the app under Robolectric on a large landscape screen and checks the map panel, its toggle
 * buttons and the map callbacks against a GoogleMap whose delegate is a java.lang.reflect proxy.
 * setUp points the camera and bitmap factories at proxies that return their first argument
 * wrapped, so a camera update or marker icon carries the plain LatLng, CameraPosition or hue. The
 * map proxy unwraps what it receives and appends it to calls. The tests read calls back through
 * args, feed location fixes with moveTo, and hand the same map to the activity's refresh loop by
 * swapping in a fragment whose getMapAsync answers at once.
 */
package ssd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.driver.ui.MapCameraCallback;
import app.driver.ui.MapRefreshRunnable;
import app.driver.ui.RouteMapReadyCallback;
import ssd.android.befordring.Befordring;
import ssd.android.befordring.BefordringsStopType;

/** Map: the map panel on a large screen, its toggles, and the callbacks handed a map built here. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class MapTest {
    private AppHarness app;
    /** calls the map received, in order: method name, first argument (unwrapped where the library wraps it) */
    private final List<Object[]> calls = new ArrayList<>();
    /**
     * The only map the app code gets in these tests: built over the recording proxy, it is passed
     * to the callbacks directly or through handMapToTheLoop.
     */
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        // ReceiveLoop.intervalMillis is static, so this 500 ms pass interval holds for every app
        // started in this class; the idle periods at the end of the first test are measured
        // against it.
        ReceiveLoop.intervalMillis = 500;
        app = new AppHarness();
        Context context = RuntimeEnvironment.getApplication();
        // Committed synchronously before any test starts the activity, so the map preference is
        // already stored as true at launch.
        context.getSharedPreferences("ssd.android.FSDriver.main.prefs", 0).edit().putBoolean("brugGoogleMap", true).commit();
        // Granted up front because the first test expects setMyLocationEnabled(true) and location
        // fixes from moveTo.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Google Play services would install these factories and the map; here they record what the app asks for
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, false));
        // This factory proxy also answers with its argument wrapped, which is how hue later gets
        // back the float a marker icon was built from.
        BitmapDescriptorFactory.zza(proxy(com.google.android.gms.internal.maps.zzk.class, false));
        // record is true only for the map delegate, so calls holds map calls and never factory
        // calls.
        map = new GoogleMap(proxy(IGoogleMapDelegate.class, true));
    }

    @After
    public void tearDown() {
        app.close();
    }

    /** factories answer with their argument wrapped as the library expects; the map records each call */
    private <T> T proxy(Class<T> type, boolean record) {
        // One handler serves every method of the interface; only the first argument is looked at,
        // and a call with no arguments (args == null) counts as null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            Object arg = args == null ? null : args[0];
            if (!record) {
                // Factory mode: the answer is the argument itself wrapped, or null when there is
                // none, so the object the library builds holds exactly what the app passed, such
                // as the LatLng given to newLatLng.
                return arg == null ? null : ObjectWrapper.wrap(arg);
            }
            // Map mode: a camera update reaches the delegate as an IObjectWrapper; unwrapping
            // gives back what the factory proxy wrapped, so moveCamera is recorded with the LatLng
            // or CameraPosition itself.
            if (arg instanceof com.google.android.gms.dynamic.IObjectWrapper) {
                arg = ObjectWrapper.unwrap((com.google.android.gms.dynamic.IObjectWrapper) arg);
            }
            calls.add(new Object[] {m.getName(), arg});
            return null;
        }));
    }

    /**
     * Collects, in call order, the first argument of each recorded call to one map method; an
     * empty list means no such call since the last calls.clear().
     */
    private List<Object> args(String method) {
        List<Object> found = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(method)) {
                found.add(call[1]);
            }
        }
        return found;
    }

    private static float hue(Object markerOptions) {
        // The icon's wrapped object is what the bitmap factory proxy received, so this is the hue
        // float the tests compare, for example 120 for a pickup.
        return (Float) ObjectWrapper.unwrap(((MarkerOptions) markerOptions).getIcon().zza());
    }

    /** the fragment hands the loop the map built here, as Google Play services would once the map is drawn */
    private void handMapToTheLoop(FSDriverActivity activity) {
        // Swaps in a fragment whose getMapAsync calls back synchronously with the recording map,
        // so every refresh pass draws into calls during the same looper step that asked for the
        // map.
        activity.mapFragment = new SupportMapFragment() {
            @Override
            public void getMapAsync(OnMapReadyCallback callback) {
                callback.onMapReady(map);
            }
        };
    }

    private static void moveTo(double latitude, double longitude) {
        // A GPS fix stamped with the current time; simulateLocation hands it to the shadow
        // location manager, and callers idle the main looper afterwards so it gets delivered.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix);
    }

    private static void tapRoute(FSDriverActivity activity, int position) {
        ListView routes = activity.findViewById(R.id.rutelisteTabel);
        // getChildAt counts laid-out rows, so the position must be on screen; the position also
        // serves as the row id passed to the click listener.
        routes.performItemClick(routes.getChildAt(position), position, position);
    }

    private static void tapStop(FSDriverActivity activity, int position) {
        ListView stops = activity.findViewById(R.id.beskedListeTabel);
        // Clicks the change_route_button inside the stop row rather than the row itself; the first
        // test uses this to select a stop.
        stops.getChildAt(position).findViewById(R.id.change_route_button).performClick();
    }

    @Test
    public void mapPanelShowsAfterLoginAndTheRefreshLoopDrawsTheSelectedRoute() {
        FSDriverActivity activity = app.startLoggedIn();
        // On xlarge-land the panel shows and the native map fragment is bound, while the web map
        // starts hidden.
        assertEquals(View.VISIBLE, activity.mapPanel.getVisibility());
        assertNotNull("map fragment bound", activity.mapFragment);
        assertEquals(View.GONE, activity.mapWebView.getVisibility());

        // the first map: camera on the fallback position while there is no fix, my-location layer on
        new MapCameraCallback(activity).onMapReady(map);
        assertEquals(Arrays.asList(new LatLng(57.048708, 9.922516)), args("moveCamera"));
        assertEquals(Arrays.asList(true), args("setMyLocationEnabled"));

        moveTo(55.67, 12.52);
        shadowOf(Looper.getMainLooper()).idle();
        // A second callback after the fix: its camera move is the second recorded one, hence
        // get(1).
        new MapCameraCallback(activity).onMapReady(map);
        assertEquals("then on the last fix", new LatLng(55.67, 12.52), args("moveCamera").get(1));

        calls.clear();
        handMapToTheLoop(activity);
        tapRoute(activity, 0);
        // With passes every 500 ms, this waits up to 10 s for six addMarker calls, one per stop of
        // route 0.
        assertTrue("the loop draws the route", AppHarness.pumpUntil(() -> args("addMarker").size() == 6, 10_000));
        // The loop's camera update carries a CameraPosition rather than a bare LatLng: target at
        // the last fix, zoom 15.
        CameraPosition camera = (CameraPosition) args("moveCamera").get(0);
        assertEquals(new LatLng(55.67, 12.52), camera.target);
        assertEquals(15f, camera.zoom, 0f);
        List<Befordring> stops = activity.routeAdapter.selectedRoute.getBefordringer();
        // Markers come in stop order: marker i sits on stop i's coordinates, and its hue is 120
        // when the stop type is bstOp and 240 otherwise.
        for (int i = 0; i < 6; i++) {
            MarkerOptions marker = (MarkerOptions) args("addMarker").get(i);
            assertEquals(new LatLng(stops.get(i).getLatitude(), stops.get(i).getLongitude()), marker.getPosition());
            assertEquals("pickups 120, drop-offs 240", stops.get(i).getStopType() == BefordringsStopType.bstOp ? 120f : 240f,
                    hue(marker), 0f);
        }

        calls.clear();
        tapStop(activity, 1);
        assertTrue(AppHarness.pumpUntil(() -> args("addMarker").size() == 6, 10_000));
        // After stop 1 is selected the next pass redraws all six markers; stop 1 gets hue 0 while
        // stop 2 keeps its pickup hue 120.
        assertEquals("the selected stop is marked apart", 0f, hue(args("addMarker").get(1)), 0f);
        assertEquals(120f, hue(args("addMarker").get(2)), 0f);

        // the loop ends when the map setting is turned off
        activity.mDriver.preferences.store.useGoogleMap.setValue(false);
        // The first idle lets a pass already scheduled finish before calls is cleared; the
        // following three seconds, about six 500 ms intervals, must then record nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        calls.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void togglesCycleTheMapModesAndSwitchTheGpsLock() {
        FSDriverActivity activity = app.startLoggedIn();
        View fragmentView = activity.mapFragment.getView();
        View webMap = activity.mapWebView;
        View toggle = activity.findViewById(R.id.btnToggleMap);
        // Each row is the fragment and web map visibility after one more click: web only, both,
        // then fragment only, which is the state after login, so three clicks close the cycle.
        int[][] expected = {{View.GONE, View.VISIBLE}, {View.VISIBLE, View.VISIBLE}, {View.VISIBLE, View.GONE}};
        for (int[] fragmentAndWeb : expected) {
            toggle.performClick();
            assertEquals(fragmentAndWeb[0], fragmentView.getVisibility());
            assertEquals(fragmentAndWeb[1], webMap.getVisibility());
        }

        moveTo(55.67, 12.52);
        shadowOf(Looper.getMainLooper()).idle();
        Button gps = activity.findViewById(R.id.gpsTogBtn);
        // The first click unlocks; the button's left drawable shows which state is active.
        gps.performClick();
        assertEquals(R.drawable.gps_not_lock, shadowOf(gps.getCompoundDrawables()[0]).getCreatedFromResId());
        // Nothing is selected, so the only call this callback could make is a camera move.
        new RouteMapReadyCallback(new MapRefreshRunnable(activity)).onMapReady(map);
        assertTrue("unlocked: the camera stays", args("moveCamera").isEmpty());
        // Locked again: the same kind of callback now moves the camera exactly once.
        gps.performClick();
        assertEquals(R.drawable.gps_lock, shadowOf(gps.getCompoundDrawables()[0]).getCreatedFromResId());
        new RouteMapReadyCallback(new MapRefreshRunnable(activity)).onMapReady(map);
        assertEquals(1, args("moveCamera").size());
    }

    @Test
    public void markersAreRedrawnOnlyWhenTheSelectionChanged() {
        FSDriverActivity activity = app.startLoggedIn();
        RouteMapReadyCallback callback = new RouteMapReadyCallback(new MapRefreshRunnable(activity));
        // Right after login no route is selected, so the callback neither clears the map nor
        // draws.
        callback.onMapReady(map);
        assertTrue("nothing selected, nothing drawn yet", args("clear").isEmpty() && args("addMarker").isEmpty());

        tapRoute(activity, 1);
        AppHarness.pumpUntil(() -> activity.routeAdapter.selectedIndex == 1, 5_000);
        // Called twice after the selection changed: the first call clears once and draws one
        // marker per stop of route 1, and the second sees the same selection and draws nothing.
        callback.onMapReady(map);
        callback.onMapReady(map);
        assertEquals(1, args("clear").size());
        assertEquals(activity.routeAdapter.selectedRoute.getBefordringer().size(), args("addMarker").size());

        // Going back to the route list counts as a change: the map is cleared a second time, while
        // the marker total stays at the six drawn before.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        callback.onMapReady(map);
        assertEquals("back on the route list: cleared, no markers", 2, args("clear").size());
        assertEquals(6, args("addMarker").size());
    }

    @Test
    @Config(qualifiers = "normal-port")
    public void smallScreenShowsNoMapPanel() {
        // The method's qualifiers replace the class-wide xlarge-land, so the normal portrait
        // layout is used: no panel and no fragment bound.
        FSDriverActivity activity = app.startLoggedIn();
        assertEquals(View.GONE, activity.mapPanel.getVisibility());
        assertNull(activity.mapFragment);
    }
}
