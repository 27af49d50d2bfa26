package ssd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import app.data.checkin.BefordringList;
import app.delivery.ui.StopListAdapter;
import app.driver.ui.ReceiveResult;
import ssd.android.preferences.Setting;

/** The receive loop fills the route list from the backend stand-in and keeps it across restarts. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The route list's text for the unedited file: four lines per route, namely start time, end
     * time, heading and a done/total count.
     */
    private static final String TODAY = "07:45\n08:20\nFormiddag Valby\n0/3\n14:30\n15:35\nEftermiddag Valby\n0/4\n";
    private Path data;
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        // Static and shared by every app in the JVM, hence reset in tearDown; 300 ms lets the
        // waits below see several passes.
        ReceiveLoop.intervalMillis = 300;
        data = tmp.newFile("routes.txt").toPath();
        // Copies the stub into the temporary file as text, so edits never reach the stub itself.
        Files.writeString(data, Files.readString(Paths.get("stubs/backend/routes.txt"), StandardCharsets.UTF_8));
        app = new AppHarness(data);
    }

    @After
    public void tearDown() {
        app.close();
        ReceiveLoop.intervalMillis = 10000L;
    }

    /** plays the dispatcher: edits the stand-in's data file, which it re-reads on the next request */
    private void edit(String from, String to) throws Exception {
        String text = Files.readString(data, StandardCharsets.UTF_8);
        // Fails at once when the text is missing instead of leaving the file silently unchanged;
        // replace changes every occurrence of from.
        assertTrue(from, text.contains(from));
        Files.writeString(data, text.replace(from, to), StandardCharsets.UTF_8);
    }

    private static String routeList(FSDriverActivity activity) {
        return AppHarness.screenText(activity.findViewById(R.id.rutelisteTabel));
    }

    /** waits until the route list on the screen shows `expected` (rows are redrawn after each pass) */
    private static void awaitRoutes(FSDriverActivity activity, String expected) {
        // The result of pumpUntil is ignored; the assertEquals after it reports the difference
        // when the wait times out.
        AppHarness.pumpUntil(() -> routeList(activity).equals(expected), 10_000);
        assertEquals(expected, routeList(activity));
    }

    /** logs out (confirming the dialog), lets the activity go as Android does, then starts the app again */
    private FSDriverActivity logOutAndStartAgain(FSDriverActivity activity, boolean keepSavedState) {
        activity.findViewById(R.id.btnLogud).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the driver's sender to become null before the old activity is taken down.
        AppHarness.pumpUntil(() -> activity.mDriver.sender == null, 10_000);
        // The harness's controller takes the old activity through pause, stop and destroy before a
        // new one is launched.
        app.controller.pause().stop().destroy();
        // a new process holds no routes; a new phone holds no saved state either
        activity.mDriver.ruteList.clear();
        if (!keepSavedState) {
            // Clearing this preference file removes the saved state that the next launch would
            // otherwise restore routes from.
            activity.getSharedPreferences("ssd.android.FSDriver.main.state", 0).edit().clear().commit();
        }
        return app.launcher().setup().get();
    }

    @Test
    public void todaysRoutesShowWithStopCountsAndFollowTheDataFile() throws Exception {
        FSDriverActivity activity = app.startLoggedIn();
        FSDriver driver = activity.mDriver;
        // The first pass fills the list from the unedited file and sets the message state to
        // received.
        awaitRoutes(activity, TODAY);
        assertEquals(ReceiveResult.BeskedModtaget, activity.messageState);

        // the dispatcher cancels the 15:10 passenger and adds an evening route
        edit("stop BefordringsId=5013 | StopType=bstOp", "# stop 5013");
        // Both the bstOp and the bstAf line of stop 5013 are commented out, and then route 103
        // with a single stop is appended.
        edit("stop BefordringsId=5013 | StopType=bstAf", "# stop 5013");
        Files.writeString(data, "route DelruteId=103 | DelruteOverskrift=Aften\n"
                + "stop BefordringsId=7001 | Tidspunkt=18:00 | Navn=Aase | Latitude=55.1 | Longitude=12.1\n",
                java.nio.file.StandardOpenOption.APPEND);
        // Eftermiddag Valby now ends at 14:50 and counts 0/2 instead of 0/4; Aften's single stop
        // gives equal start and end times.
        awaitRoutes(activity, "07:45\n08:20\nFormiddag Valby\n0/3\n14:30\n14:50\nEftermiddag Valby\n0/2\n18:00\n18:00\nAften\n0/1\n");
        assertTrue("a new route becomes a change message", AppHarness.pumpUntil(() -> driver.changeHistory.entries.stream()
                .anyMatch(c -> c.getBesked().startsWith("Ny delrute modtaget: 18:00")), 10_000));

        // a route the backend no longer sends is removed
        edit("route DelruteId=101 | Dag=0", "route DelruteId=101 | Dag=1");
        awaitRoutes(activity, "14:30\n14:50\nEftermiddag Valby\n0/2\n18:00\n18:00\nAften\n0/1\n");
        // Moving route 101 to Dag=1 takes it off today's screen list and out of ruteList.
        assertFalse(driver.ruteList.stream().anyMatch(r -> r.getId() == 101));
    }

    @Test
    public void everyChangeToAStopListReachesItsAdapter() {
        FSDriverActivity activity = app.startLoggedIn();
        // A separate list with its own StopListAdapter and observer, so only the edits below are
        // counted.
        BefordringList stops = new BefordringList();
        stops.addAll(activity.mDriver.ruteList.get(0).getBefordringer());
        stops.adapter = new StopListAdapter(activity, stops, null);
        int[] changes = {0};
        stops.adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // set, poll, pollFirst and pollLast must each notify exactly once, so after edit i the
        // count is i + 1.
        Runnable[] edits = {() -> stops.set(0, stops.get(1)), stops::poll, stops::pollFirst, stops::pollLast};
        for (int i = 0; i < edits.length; i++) {
            edits[i].run();
            // The 100 ms pump lets any queued notification arrive before the count is checked.
            AppHarness.pump(100);
            assertEquals("edit " + i, i + 1, changes[0]);
        }
    }

    @Test
    public void configurationEntriesSetLockAndResetSettings() throws Exception {
        FSDriverActivity activity = app.startLoggedIn();
        Setting<Integer> toastSeconds = activity.mDriver.preferences.store.toastSeconds;
        Setting<Boolean> checkInOut = activity.mDriver.preferences.store.useCheckInOut;
        // The stub file starts useCheckInOut as true and read-only.
        assertEquals(true, checkInOut.value);
        assertTrue("ctLocked makes the setting read-only", checkInOut.readOnly);

        // ctDefault only moves the default; ctLocked sets the value and locks it
        edit("# config ConfigName=brugGPSReadings", "config ConfigName=toastSekunder | DataType=dtInteger | Value=7\n#");
        assertTrue(AppHarness.pumpUntil(() -> Integer.valueOf(7).equals(toastSeconds.defaultValue), 10_000));
        assertEquals(5, (int) toastSeconds.value);
        // Adding ctLocked sets the value to 9 and makes it read-only, so the later setValue(3) has
        // no effect.
        edit("Value=7", "Value=9 | ConfigType=ctLocked");
        assertTrue(AppHarness.pumpUntil(() -> toastSeconds.value == 9, 10_000));
        assertTrue(toastSeconds.readOnly);
        toastSeconds.setValue(3);
        assertEquals("a locked setting keeps the server's value", 9, (int) toastSeconds.value);

        // a value that cannot be read is rolled back: the earlier value and lock stay
        edit("DataType=dtInteger | Value=9", "DataType=dtDate | Value=9");
        // Two seconds cover about six 300 ms passes with the unreadable dtDate entry.
        AppHarness.pump(2000);
        assertEquals(9, (int) toastSeconds.value);
        assertTrue(toastSeconds.readOnly);

        // entries the server stops sending go back to their initial values
        edit("config ConfigName=", "# config ConfigName=");
        // With every config line commented out, toastSeconds returns to 5 and useCheckInOut to
        // false, both unlocked, and the default is back at 5.
        assertTrue(AppHarness.pumpUntil(() -> toastSeconds.value == 5 && !checkInOut.value, 10_000));
        assertFalse(toastSeconds.readOnly);
        assertFalse(checkInOut.readOnly);
        assertEquals(5, (int) toastSeconds.defaultValue);
    }

    @Test
    public void dayWithoutRoutesShowsTheNoUpdateText() throws Exception {
        // Both of today's routes move to day 2, so today's answer holds none.
        edit("route DelruteId=101 | Dag=0", "route DelruteId=101 | Dag=2");
        edit("route DelruteId=102 | Dag=0", "route DelruteId=102 | Dag=2");
        // Preset credentials let the launched activity start receiving without going through a
        // login.
        app.presetSettings(AppHarness.GSM, AppHarness.ACCOUNT, AppHarness.KEY);
        FSDriverActivity activity = app.launcher().setup().get();
        assertTrue(AppHarness.pumpUntil(() -> routeList(activity).contains("Ingen ture modtaget"), 10_000));
        // The empty day is a single row in ruteList that carries the no-routes text.
        assertEquals(1, activity.mDriver.ruteList.size());
        assertEquals(ReceiveResult.IngenBeskedModtaget, activity.messageState);
    }

    @Test
    public void errorAnswerShowsItsDescriptionUntilTheLoginIsAccepted() throws Exception {
        app.presetSettings(AppHarness.GSM, AppHarness.ACCOUNT, "4321");
        FSDriverActivity activity = app.launcher().setup().get();
        assertTrue(AppHarness.pumpUntil(() -> routeList(activity).contains("Forkert kontonavn eller adgangskode"), 10_000));
        // each pass starts as received and the error row's result sets the state during the pass
        assertTrue(AppHarness.pumpUntil(() -> activity.messageState == ReceiveResult.FejlBeskedModtaget, 5_000));
        // useCheckInOut stays false, its initial value, because the configuration in the refused
        // answer is not applied.
        assertFalse("the refused configuration changes nothing", activity.mDriver.preferences.store.useCheckInOut.value);
        // About five passes later there is still exactly one row.
        AppHarness.pump(1500);
        assertEquals("one row, reused on every pass", 1, activity.mDriver.ruteList.size());

        edit("key=1234", "key=4321"); // the dispatcher now accepts this key: the routes replace the error row
        awaitRoutes(activity, TODAY);
        assertEquals(ReceiveResult.BeskedModtaget, activity.messageState);
    }

    @Test
    public void routesAreBackAfterARestartBeforeTheFirstPass() {
        FSDriverActivity activity = app.startLoggedIn();
        awaitRoutes(activity, TODAY);

        app.backend.stop(); // no pass can bring routes now
        FSDriverActivity again = logOutAndStartAgain(activity, true);
        awaitRoutes(again, TODAY);
        // The failing pass ends in FatalFejl, which the status image shows as the red flash icon.
        assertTrue(AppHarness.pumpUntil(() -> again.messageState == ReceiveResult.FatalFejl, 10_000));
        assertEquals(R.drawable.round_flash_on_red,
                shadowOf(((ImageView) again.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theDriversOwnReportsComeBackFromTheBackend() {
        FSDriverActivity activity = app.startLoggedIn();
        AppHarness.pump(500);
        AppHarness.tapRow(activity.findViewById(R.id.rutelisteTabel), 0);
        AppHarness.tapInRow(activity.findViewById(R.id.beskedListeTabel), 0, R.id.change_route_button);
        activity.findViewById(R.id.btnOpsamlingOK).performClick();
        assertTrue(AppHarness.pumpUntil(() -> !app.backend.messages().isEmpty(), 20_000));

        // Saved state is wiped this time, so the 1/3 count can only come from the backend's
        // answer.
        FSDriverActivity again = logOutAndStartAgain(activity, false);
        assertTrue(AppHarness.pumpUntil(() -> routeList(again).contains("Formiddag Valby\n1/3"), 10_000));
    }
}
