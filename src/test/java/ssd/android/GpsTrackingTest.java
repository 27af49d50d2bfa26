/*
 * Checks how location fixes fed to Robolectric's LocationManager shadow become GPS readings in the
 * app's database and at the backend. start writes a routes file in a temporary folder, optionally
 * uncommenting the "brugGPSReadings" config line, grants location permission and logs in. move
 * simulates one fix, and stored counts the rows the gpsReadingDao still holds. The first test
 * stops the backend and restarts it on the same port to show that readings wait in the database
 * until delivered. The second shows that with the setting off, nothing is stored, yet a stop
 * action still carries the last position.
 */
package ssd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import ssd.android.befordring.BefordringsStopType;
import ssd.android.stub.FsBackend;
import ssd.android.stub.FsBackend.Recorded;

/** GPS tracking: positions from the location manager are kept, stored as GPS readings and sent. */
@RunWith(RobolectricTestRunner.class)
public class GpsTrackingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppHarness app;
    private FSDriverActivity a;
    private Path data;

    /** logs in with location permission granted; the stand-in's configuration locks the GPS-readings setting */
    private void start(boolean gpsReadings) throws Exception {
        data = tmp.newFile("routes.txt").toPath();
        String routes = Files.readString(Paths.get("stubs/backend/routes.txt"));
        // Dropping the leading "# " turns the config line on; without it the line stays commented
        // out and the setting stays off.
        Files.writeString(data, gpsReadings ? routes.replace("# config ConfigName=brugGPSReadings", "config ConfigName=brugGPSReadings") : routes);
        app = new AppHarness(data);
        // Permissions are granted before login, so the activity can register for location updates
        // as it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        a = app.startLoggedIn();
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void positionsAreStoredSentAsGpsReadingsAndDeletedOnlyOnceDelivered() throws Exception {
        start(true);
        move(55.6618, 12.5098, 1);
        move(55.6655, 12.5187, 2);
        // Waits until the backend holds at least two readings and the database is empty, meaning
        // both were sent and then deleted.
        assertTrue(AppHarness.pumpUntil(() -> app.backend.gpsReadings().size() >= 2 && stored() == 0, 20_000));
        List<Recorded> readings = app.backend.gpsReadings();
        assertEquals(2, readings.size());
        assertEquals("55.6618 12.5098", position(readings.get(0)));
        assertEquals("55.6655 12.5187", position(readings.get(1)));
        // Accuracy arrives as the string "5.0", from the 5f that move sets on every fix.
        assertEquals("5.0", readings.get(1).get("Accuracy"));

        // The port is kept so a new backend can listen where the app is already sending.
        int port = app.backend.port();
        app.backend.stop();
        move(55.6689, 12.5041, 3);
        // Two seconds with the backend stopped: the third fix cannot be delivered and remains as
        // one stored row.
        AppHarness.pump(2_000);
        assertEquals("kept while the backend is away", 1, stored());
        // A new backend on the same port and routes file; the app's retry delivers the stored
        // reading and then deletes it.
        FsBackend again = FsBackend.start(port, data, Paths.get("stubs/backend/apk"));
        try {
            assertTrue(AppHarness.pumpUntil(() -> !again.gpsReadings().isEmpty() && stored() == 0, 20_000));
            assertEquals("55.6689 12.5041", position(again.gpsReadings().get(0)));
        } finally {
            again.stop();
        }
    }

    @Test
    public void withTheSettingOffNothingIsStoredButAStopActionCarriesTheLastPosition() throws Exception {
        start(false);
        move(55.6618, 12.5098, 1);
        // Opens route 101 and confirms a pickup at stop 5001 through the StopActionsTest helpers,
        // producing one message to the backend.
        StopActionsTest.openRoute(a, 101);
        StopActionsTest.act(a, 5001, BefordringsStopType.bstOp, R.id.btnOpsamlingOK);

        assertTrue(AppHarness.pumpUntil(() -> !app.backend.messages().isEmpty(), 20_000));
        AppHarness.pump(500);
        Recorded message = app.backend.messages().get(0);
        // The pickup message carries the coordinates of the only fix plus a GPS timestamp, even
        // though no reading was stored or sent.
        assertEquals("55.6618 12.5098", position(message));
        assertNotNull(message.get("GPSTidsStempel"));
        assertEquals(0, stored());
        assertTrue(app.backend.gpsReadings().isEmpty());
    }

    /** a fix from the GPS provider, as the phone delivers it (n-th fix, 2 s apart) */
    private void move(double latitude, double longitude, int n) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        // Elapsed realtime is n times 2 s (2, 4, 6 s for n = 1, 2, 3), so each fix is newer than
        // the one before.
        fix.setElapsedRealtimeNanos(n * 2_000_000_000L);
        shadowOf(a.getSystemService(LocationManager.class)).simulateLocation(fix);
        // 200 ms of pumping lets the main looper hand the fix to the app's listener before the
        // next step.
        AppHarness.pump(200);
    }

    private int stored() {
        // blockingFirst takes the list the DAO observable currently emits, giving the number of
        // readings not yet deleted.
        return a.mDriver.database.gpsReadingDao().observeAll().blockingFirst().size();
    }

    private static String position(Recorded r) {
        return r.get("Latitude") + " " + r.get("Longitude");
    }
}
