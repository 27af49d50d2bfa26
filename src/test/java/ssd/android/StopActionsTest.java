/*
 * Exercises a driver's actions on the stops of route 101 end to end. A helper opens a stop's
 * details from its row and presses a command button; each test then reads what FsBackend recorded
 * and how many rows the app's message queue in the database still holds. setUp copies the shared
 * routes file into a temporary folder so a test may edit it, shortens ReceiveLoop.intervalMillis
 * to 500 before the harness starts, logs in and opens route 101. tearDown puts the interval back
 * to 10_000, since it is a static field that later test classes see. awaitSent is the single point
 * that waits for delivery.
 */
package ssd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ssd.android.befordring.BefordringsStopType.bstAf;
import static ssd.android.befordring.BefordringsStopType.bstOp;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.TreeSet;

import app.driver.ui.BefordringListDialog;
import app.driver.ui.CancelReasonDialog;
import ssd.android.befordring.Befordring;
import ssd.android.befordring.BefordringsStopType;
import ssd.android.delrute.DelRute;
import ssd.android.stub.FsBackend;
import ssd.android.stub.FsBackend.Recorded;

/** Stop actions, the send queue and "call me", against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StopActionsTest {
    private AppHarness app;
    private FSDriverActivity a;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Path data;

    @Before
    public void setUp() throws Exception {
        data = tmp.newFile("routes.txt").toPath();
        Files.copy(Paths.get("stubs/backend/routes.txt"), data, StandardCopyOption.REPLACE_EXISTING);
        // Set before the harness starts the app, so the receive loop polls every half second; the
        // test of a removed stop depends on noticing the edited file quickly.
        ReceiveLoop.intervalMillis = 500;
        app = new AppHarness(data);
        a = app.startLoggedIn();
        openRoute(a, 101);
    }

    @After
    public void tearDown() {
        ReceiveLoop.intervalMillis = 10_000;
        app.close();
    }

    @Test
    public void singleStopActionsAreSentOnceShownOnTheRowAndLeaveTheQueue() {
        // Stop 5001's pickup has one passenger, so OK is sent at once without a passenger list.
        act(a, 5001, bstOp, R.id.btnOpsamlingOK);
        assertNull("one passenger: no list", dialog(BefordringListDialog.class));
        assertEquals("back on the stop list", View.VISIBLE, a.findViewById(R.id.beskedListeTabel).getVisibility());
        act(a, 5001, bstAf, R.id.btnAflaesningUventet);

        // Messages arrive in the order the buttons were pressed, each with reason crUkendt because
        // no reason was asked for.
        List<Recorded> sent = awaitSent(2);
        assertMessage(sent.get(0), "PutMessagesToFleetSched", "btfsOpsamlingOK", 5001, "bstOp", "crUkendt");
        assertMessage(sent.get(1), "PutMessagesToFleetSched", "btfsAflaesningUventet", 5001, "bstAf", "crUkendt");
        assertTrue(AppHarness.screenText(row(a, 5001, bstOp)).contains("Opsamlet"));
        assertTrue(AppHarness.screenText(row(a, 5001, bstAf)).contains("Uventet"));
    }

    @Test
    public void failedPickupAsksForAReasonAndSendsTheFreeTextOfOther() {
        act(a, 5001, bstOp, R.id.btnOpsamlingForgaeves);
        CancelReasonDialog reasons = dialog(CancelReasonDialog.class);
        assertNotNull(reasons);
        // Confirm starts disabled and is only enabled once a reason is picked.
        assertFalse("confirm waits for a reason", reasons.requireView().findViewById(R.id.cancel_reason_confirm).isEnabled());
        // Cancelling closes the dialog without sending anything; the details stay open, which is
        // why the button below is pressed directly rather than through act.
        reasons.requireView().findViewById(R.id.cancel_reason_cancel).performClick();
        AppHarness.pump(300);
        assertNull(dialog(CancelReasonDialog.class));

        a.findViewById(R.id.btnOpsamlingForgaeves).performClick();
        AppHarness.pump(300);
        reasons = dialog(CancelReasonDialog.class);
        ListView list = reasons.requireView().findViewById(R.id.cancel_reason_list);
        list.performItemClick(null, list.getCount() - 1, 0); // crAndet, the last reason
        ((EditText) reasons.requireView().findViewById(R.id.cancel_reason)).setText("Porten var låst");
        reasons.requireView().findViewById(R.id.cancel_reason_confirm).performClick();
        AppHarness.pump(300);

        List<Recorded> sent = awaitSent(1);
        assertMessage(sent.get(0), "PutMessagesToFleetSched", "btfsOpsamlingForgaeves", 5001, "bstOp", "crAndet");
        assertEquals("Porten var låst", sent.get(0).get("CancelReasonText"));
        assertTrue(AppHarness.screenText(row(a, 5001, bstOp)).contains("Forgæves"));
    }

    @Test
    public void severalPassengersAtAPickupAreListedTickedAndUntickingOneAsksForAReason() {
        // Stop 5002's pickup has several passengers, so OK opens a passenger list with everyone
        // ticked.
        act(a, 5002, bstOp, R.id.btnOpsamlingOK);
        BefordringListDialog passengers = dialog(BefordringListDialog.class);
        assertEquals("Mogens Kjærgaard|Inger Kjærgaard|", ticked(passengers));
        // Clicking position 1 unticks the second passenger, and unticking opens the reason dialog
        // on top of the list.
        passengers.listView.performItemClick(null, 1, 0);
        AppHarness.pump(300);
        assertEquals("Mogens Kjærgaard|", ticked(passengers));

        CancelReasonDialog reasons = dialog(CancelReasonDialog.class);
        ((ListView) reasons.requireView().findViewById(R.id.cancel_reason_list)).performItemClick(null, 0, 0); // crIngenHjemme
        assertFalse("only 'other' takes free text", reasons.requireView().findViewById(R.id.cancel_reason).isEnabled());
        reasons.requireView().findViewById(R.id.cancel_reason_confirm).performClick();
        AppHarness.pump(300);
        // Confirming the list sends the passengers still ticked as picked up.
        passengers.requireView().findViewById(R.id.befordring_list_confirm).performClick();

        List<Recorded> sent = awaitSent(2);
        // The unticked passenger goes first, as a failed pickup for 5003 with the chosen reason
        // and no free text; 5002 follows as OK with crUkendt.
        assertMessage(sent.get(0), "PutMessagesToFleetSched", "btfsOpsamlingForgaeves", 5003, "bstOp", "crIngenHjemme");
        assertNull(sent.get(0).get("CancelReasonText"));
        assertMessage(sent.get(1), "PutMessagesToFleetSched", "btfsOpsamlingOK", 5002, "bstOp", "crUkendt");
        assertNull(dialog(BefordringListDialog.class));
    }

    @Test
    public void dropOffListLeavesUntickedAPassengerNobodyWasHomeFor() {
        // Nobody-home on 5001's pickup is sent at once and shapes the later drop-off list.
        act(a, 5001, bstOp, R.id.btnOpsamlingIngenHjemme);
        assertNull("nobody home is sent at once", dialog(CancelReasonDialog.class));
        act(a, 5002, bstAf, R.id.btnAflaesningOK);
        BefordringListDialog passengers = dialog(BefordringListDialog.class);
        assertEquals("Mogens Kjærgaard|Inger Kjærgaard|", ticked(passengers));
        // The list holds three passengers but ticks only two, so only 5002 and 5003 get a drop-off
        // message below.
        assertEquals(3, passengers.listView.getCount());
        passengers.requireView().findViewById(R.id.befordring_list_confirm).performClick();

        List<Recorded> sent = awaitSent(3);
        assertMessage(sent.get(0), "PutMessagesToFleetSched", "btfsOpsamlingIngenHjemme", 5001, "bstOp", "crUkendt");
        // both drop-offs are queued in the same moment, so either may go first
        assertEquals(new TreeSet<>(List.of("btfsAflaesningOK 5002 bstAf", "btfsAflaesningOK 5003 bstAf")),
                new TreeSet<>(List.of(brief(sent.get(1)), brief(sent.get(2)))));
    }

    @Test
    public void aStopTheDispatcherRemovedMeanwhileIsNotReported() throws Exception {
        // The details of 5001's pickup are opened first, so the stop removed is one already on
        // screen.
        row(a, 5001, bstOp).findViewById(R.id.change_route_button).performClick();
        AppHarness.pump(200);
        // The (?m) flag lets ^ and $ match each line, so only the line starting with stop 5001's
        // record is blanked in the file the backend serves.
        Files.writeString(data, Files.readString(data).replaceAll("(?m)^stop BefordringsId=5001 .*$", ""));
        // The selected stop is marked deleted rather than taken off the adapter, and the short
        // receive interval lets this happen within the wait.
        assertTrue(AppHarness.pumpUntil(() -> a.stopAdapter.selectedStop.isDeleted(), 10_000));
        // Pressing OK on the deleted stop closes the details and queues nothing, so both the queue
        // and the backend's record stay empty.
        a.findViewById(R.id.btnOpsamlingOK).performClick();
        AppHarness.pump(1_500);
        assertEquals("details closed", View.GONE, a.findViewById(R.id.webView).getVisibility());
        assertEquals(0, queued());
        assertTrue(app.backend.messages().isEmpty());
    }

    @Test
    public void messagesStayQueuedWhileTheBackendIsDownAndGoOutOnceItIsBack() throws Exception {
        // The port is kept so the restarted backend listens where the app already sends.
        int port = app.backend.port();
        app.backend.stop();
        act(a, 5001, bstOp, R.id.btnOpsamlingOK);
        AppHarness.pump(6_000); // the first send fails, and so does the retry 5 s later
        assertEquals("kept until delivered", 1, queued());

        // Uses the same data file and apk folder as the harness backend.
        FsBackend again = FsBackend.start(port, data, Paths.get("stubs/backend/apk"));
        try {
            // Both conditions are needed: the message has arrived and its queue row has been
            // removed afterwards.
            assertTrue(AppHarness.pumpUntil(() -> !again.messages().isEmpty() && queued() == 0, 20_000));
            // The extra pump and the size check catch a second delivery of the same queued
            // message.
            AppHarness.pump(500);
            assertEquals(1, again.messages().size());
            assertMessage(again.messages().get(0), "PutMessagesToFleetSched", "btfsOpsamlingOK", 5001, "bstOp", "crUkendt");
        } finally {
            // Stopped in finally so a failed assertion doesn't leave the port bound.
            again.stop();
        }
    }

    @Test
    public void callMeIsSentAndTheButtonIsOffFor20Seconds() {
        // Back leaves the route opened in setUp, where btnRingOp can be reached.
        a.onBackPressed();
        View ring = a.findViewById(R.id.btnRingOp);
        ring.performClick();
        assertFalse(ring.isEnabled());
        // idleFor advances the main looper's clock: off after 19 seconds, on after 21 in total, so
        // re-enabling falls between 19 and 21 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertFalse(ring.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ring.isEnabled());

        List<Recorded> sent = awaitSent(1);
        // Call me uses the simple-message operation and carries no BefordringsId.
        assertEquals("PutSimpleMessagesToFleetSched", sent.get(0).operation());
        assertEquals("btfsRingTilChauffoer", sent.get(0).get("Besked"));
        assertNull(sent.get(0).get("BefordringsId"));
    }

    // --- helpers: the screen as the driver sees it, and the stand-in's record

    static void openRoute(FSDriverActivity a, int delruteId) {
        // Scans the route list for the DelRute with the matching id and clicks it; no match means
        // no click and no error, so a wrong id only shows later when row finds no stop.
        ListView routes = a.findViewById(R.id.rutelisteTabel);
        for (int i = 0; i < routes.getCount(); i++) {
            if (((DelRute) routes.getItemAtPosition(i)).getId() == delruteId) {
                routes.performItemClick(null, i, i);
            }
        }
        AppHarness.pump(300);
    }

    static View row(FSDriverActivity a, int befordringsId, BefordringsStopType type) {
        ListView stops = a.findViewById(R.id.beskedListeTabel);
        for (int i = 0; i < stops.getCount(); i++) {
            Befordring b = (Befordring) stops.getItemAtPosition(i);
            if (b.getBefordringsId() == befordringsId && b.getStopType() == type) {
                // Only visible rows exist as child views, so setSelection scrolls the stop into
                // view first; the child index is the position minus the first visible position,
                // e.g. position 12 with 8 first visible gives child 4.
                stops.setSelection(i);
                AppHarness.pump(200);
                return stops.getChildAt(i - stops.getFirstVisiblePosition());
            }
        }
        // Fails the test instead of returning null.
        throw new AssertionError("no stop " + befordringsId + " " + type);
    }

    /** opens the stop's details from its row and presses one of the stop's command buttons */
    static void act(FSDriverActivity a, int befordringsId, BefordringsStopType type, int button) {
        row(a, befordringsId, type).findViewById(R.id.change_route_button).performClick();
        AppHarness.pump(200);
        // performClick would run the listener even on a hidden button, so the panel holding the
        // button must be visible first.
        assertEquals(View.VISIBLE, ((View) a.findViewById(button).getParent()).getVisibility());
        a.findViewById(button).performClick();
        AppHarness.pump(300);
    }

    private <T extends DialogFragment> T dialog(Class<T> type) {
        // Returns null when no fragment of the type is attached, which the tests use to assert a
        // dialog has closed.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** the names whose row in the passenger list shows the tick */
    private static String ticked(BefordringListDialog dialog) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dialog.listView.getCount(); i++) {
            // Each row is built afresh from the adapter, so rows outside the visible area count
            // too; a row counts as ticked when its image was created from ic_list_checked, and
            // every name ends with '|', so two ticked names give "A|B|".
            View row = dialog.listView.getAdapter().getView(i, null, dialog.listView);
            ImageView tick = row.findViewById(R.id.img_befordring_list_checked);
            if (shadowOf(tick.getDrawable()).getCreatedFromResId() == R.drawable.ic_list_checked) {
                sb.append(AppHarness.screenText(row).trim()).append('|');
            }
        }
        return sb.toString();
    }

    private int queued() {
        // The queue is the messageToFsDao table; blockingFirst waits for the first emission, the
        // rows held now.
        return a.mDriver.database.messageToFsDao().observeAll().blockingFirst().size();
    }

    /** waits until the stand-in holds n messages and the app's queue is empty */
    private List<Recorded> awaitSent(int n) {
        // The result of pumpUntil is ignored and the asserts below report a failure; the extra 300
        // ms pump lets a late duplicate arrive, so n means exactly n.
        AppHarness.pumpUntil(() -> app.backend.messages().size() >= n && queued() == 0, 20_000);
        AppHarness.pump(300);
        assertEquals(0, queued());
        assertEquals(n, app.backend.messages().size());
        return app.backend.messages();
    }

    private static String brief(Recorded m) {
        // Gives a one-line summary such as "btfsAflaesningOK 5002 bstAf", used by assertMessage
        // and by the order-free comparison of drop-offs.
        return m.get("Besked") + " " + m.get("BefordringsId") + " " + m.get("StopType");
    }

    private static void assertMessage(Recorded m, String operation, String besked, int befordringsId, String stopType,
                                      String reason) {
        assertEquals(operation, m.operation());
        assertEquals(besked + " " + befordringsId + " " + stopType, brief(m));
        // Every stop message asserted here carries route 101 from setUp, status bsBefordret and
        // the harness phone number.
        assertEquals("101", m.get("DelruteId"));
        assertEquals("bsBefordret", m.get("BefordringStatus"));
        assertEquals(reason, m.get("CancelReasonType"));
        assertEquals(AppHarness.GSM, m.get("GSMNumber"));
    }
}
