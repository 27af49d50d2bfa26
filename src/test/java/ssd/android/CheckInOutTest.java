/*
 * Drives the check-in/check-out panel of a logged-in FSDriverActivity under Robolectric. It taps
 * the panel buttons, answers the AlertDialogs they open, then reads back which buttons show and
 * what the backend received. Each test calls start first: it writes a routes file to a temp file,
 * lowers the static receive interval and logs in through AppHarness. tearDown reverses both and
 * deletes the file, so start must run before anything touches app or data. The helpers poll with
 * pumpUntil rather than wait fixed times, because the panel changes state on a timer and messages
 * reach the backend asynchronously.
 */
package ssd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import ssd.android.delrute.CheckInRecord;
import ssd.android.preferences.FSDriverSharedState;

/** Check-in / check-out panel (full and compact), status dialog, delete old routes, call dispatch. */
@RunWith(RobolectricTestRunner.class)
public class CheckInOutTest {
    /** a few seconds pass between the taps (none shows no number) */
    private static final String SECONDS = "( \\d+ sekund(er)?)?";
    /**
     * Temp routes file that AppHarness serves; tearDown deletes it after each test.
     */
    private Path data;
    private AppHarness app;
    private FSDriverActivity main;

    @After
    public void tearDown() throws Exception {
        // ReceiveLoop.intervalMillis is static and start lowered it, so it is set back to 10 s for
        // any later test in the same JVM.
        app.close();
        ReceiveLoop.intervalMillis = 10000L;
        Files.deleteIfExists(data);
    }

    /** logs in against the stand-in, whose configuration switches check-in on (and the compact panel if asked) */
    private void start(boolean compact) throws Exception {
        // A fresh temp file per run, so appending the config line never changes the shared routes
        // file under stubs/backend.
        data = Files.createTempFile("routes", ".txt");
        String routes = Files.readString(Paths.get("stubs/backend/routes.txt"));
        // For the compact panel, one locked boolean config line setting "brugFlereCheckIndUd" to
        // true is appended after the routes; otherwise the routes are copied unchanged.
        Files.writeString(data, compact ? routes + "\nconfig ConfigName=brugFlereCheckIndUd | DataType=dtBoolean"
                + " | Value=true | ConfigType=ctLocked\n" : routes);
        // At 300 ms the receive loop polls often enough for backend replies to arrive well inside
        // the pumpUntil limits used below.
        ReceiveLoop.intervalMillis = 300;
        app = new AppHarness(data);
        main = app.startLoggedIn();
        // The configuration comes from the backend after login, so this waits up to 10 s for
        // statusPanel to exist and navBar to be shown.
        assertTrue("the configuration switches the panel on",
                AppHarness.pumpUntil(() -> main.statusPanel != null && main.findViewById(R.id.navBar).isShown(), 10_000));
    }

    private View button(int id) {
        return main.findViewById(id);
    }

    /** which panel buttons are shown, e.g. "first" */
    private String shown() {
        // Concatenates in the fixed order first, second, third and trims the trailing space, so
        // only the second button visible gives "second" and none visible gives "".
        return ((button(R.id.first_button).getVisibility() == View.VISIBLE ? "first " : "")
                + (button(R.id.second_button).getVisibility() == View.VISIBLE ? "second " : "")
                + (button(R.id.third_button).getVisibility() == View.VISIBLE ? "third" : "")).trim();
    }

    private static AlertDialog dialog() {
        // Robolectric keeps the most recently shown AlertDialog, so every helper acts on the
        // dialog opened by the latest tap.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private List<String> sent() {
        // Takes the "Besked" field of each message the backend recorded, in arrival order, which
        // the list equality checks depend on.
        return app.backend.messages().stream().map(m -> m.get("Besked")).collect(Collectors.toList());
    }

    /** taps a panel button, confirms its dialog; the tapped button is dimmed, then after 2 s the panel shows the next state */
    private void confirm(int id, String expectedAfter) {
        View tapped = button(id);
        tapped.performClick();
        // The positive button confirms; the tap-and-dismiss earlier in each test only checks the
        // dialog text, which is why confirm taps the button again.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.pump(100);
        // 100 ms after confirming, the tapped button must be disabled and drawn at 0.5 alpha, the
        // dimmed state it keeps until the panel switches.
        assertFalse(tapped.isEnabled());
        assertEquals(0.5f, tapped.getAlpha(), 0.01f);
        // Polls up to 5 s for the next panel state, which comes about 2 s after the confirm; only
        // then is the tapped button enabled again.
        assertTrue(AppHarness.pumpUntil(() -> expectedAfter.equals(shown()), 5_000));
        assertTrue(tapped.isEnabled());
    }

    @Test
    public void fullPanelChecksInAndOutShowsStatusAndCallsDispatch() throws Exception {
        start(false);
        assertEquals("first", shown());
        button(R.id.first_button).performClick();
        // Dismissing this first dialog leaves the panel on "first", which confirm relies on when
        // it taps the same button again.
        assertTrue(shadowOf(dialog()).getTitle().toString().startsWith("Check ind "));
        assertEquals(main.getString(R.string.checkind_besked), message());
        dialog().dismiss();
        confirm(R.id.first_button, "second");
        assertTrue(AppHarness.pumpUntil(() -> sent().equals(List.of("btfsCheckInd")), 10_000));
        // The refresh menu item opens the status dialog; before any check-out it shows only the
        // check-in time and a running duration.
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        assertTrue("no check-out yet: " + message(), message().matches("Checket ind \\d\\d:\\d\\d \\(Varighed:" + SECONDS + "\\)"));
        dialog().dismiss();

        button(R.id.second_button).performClick();
        // Check-out asks again, quoting the check-in time and the duration so far.
        assertTrue(message(), message().matches("Checket ind kl\\. \\d\\d:\\d\\d \\(Varighed:.*\\)\\. Vil du checke ud nu\\?"));
        dialog().dismiss();
        confirm(R.id.second_button, "third");
        assertTrue(AppHarness.pumpUntil(() -> sent().equals(List.of("btfsCheckInd", "btfsCheckUd")), 10_000));

        shadowOf(main).clickMenuItem(R.id.action_refresh);
        assertEquals(main.getString(R.string.route_status), shadowOf(dialog()).getTitle().toString());
        assertTrue(message(), message().matches(
                "Checket ind \\d\\d:\\d\\d, checket ud \\d\\d:\\d\\d \\(Varighed:" + SECONDS + "\\)"));
        // The negative button is the delete-old-routes action and stays GONE while the check-in is
        // from today.
        assertEquals("no deleting while the start is today",
                View.GONE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog().dismiss();

        // The third button calls dispatch: it disables at once, sends "btfsRingTilChauffoer", and
        // can take up to 25 s to enable again.
        View call = button(R.id.third_button);
        call.performClick();
        assertFalse(call.isEnabled());
        assertTrue(AppHarness.pumpUntil(() -> sent().contains("btfsRingTilChauffoer"), 10_000));
        assertTrue(AppHarness.pumpUntil(call::isEnabled, 25_000));
    }

    @Test
    public void compactPanelListsEveryCheckInWithTotal() throws Exception {
        // With the compact panel, check-out returns to "first" instead of "third", so a second
        // check-in is possible; that one asks with checkind_besked_igen.
        start(true);
        assertEquals("first", shown());
        confirm(R.id.first_button, "second");
        confirm(R.id.second_button, "first");
        button(R.id.first_button).performClick();
        assertEquals(main.getString(R.string.checkind_besked_igen), message());
        dialog().dismiss();
        confirm(R.id.first_button, "second");
        confirm(R.id.second_button, "first");
        assertTrue(AppHarness.pumpUntil(() -> sent().size() == 4, 10_000));
        assertEquals(List.of("btfsCheckInd", "btfsCheckUd", "btfsCheckInd", "btfsCheckUd"), sent());

        shadowOf(main).clickMenuItem(R.id.action_refresh);
        assertEquals(main.getString(R.string.route_history), shadowOf(dialog()).getTitle().toString());
        // One line per check-in/check-out pair; the message starts with the count of pairs and the
        // total duration, followed by two such lines.
        String start = "\nStart \\d\\d:\\d\\d, slut \\d\\d:\\d\\d \\(Varighed:" + SECONDS + "\\)";
        assertTrue(message(), message().matches("2 ruter kørt \\(Varighed:" + SECONDS + "\\)\\." + start + start));
    }

    @Test
    public void deleteOldRoutesIsOfferedForAnEarlierDayAndClearsThem() throws Exception {
        // the phone holds today's saved state with a check-in/out from yesterday 08:00-09:30
        Calendar day = Calendar.getInstance();
        // Yesterday at 08:00 for check-in, then 08:00 plus 90 minutes gives the 09:30 check-out on
        // the same CheckInRecord.
        day.add(Calendar.DAY_OF_MONTH, -1);
        day.set(Calendar.HOUR_OF_DAY, 8);
        day.set(Calendar.MINUTE, 0);
        CheckInRecord old = new CheckInRecord();
        old.checkIn(day.getTime());
        day.add(Calendar.MINUTE, 90);
        old.checkOut(day.getTime());
        // Saves the record as the main state with today's save date and file version 1, so the app
        // loads yesterday's check-in/out as current at start.
        RuntimeEnvironment.getApplication().getSharedPreferences("ssd.android.FSDriver.main.state", 0).edit()
                .putLong("saved_delruteliste_date", System.currentTimeMillis()).putInt("fsdriver_fileversion", 1)
                .putString("saved_fsdriverstate", FSDriverSharedState.createSerializer(1).toJson(old)).commit();
        start(false);
        // A completed check-out leaves only the third button visible.
        assertEquals("third", shown());

        shadowOf(main).clickMenuItem(R.id.action_refresh);
        // Exact text: 90 minutes renders as 1 time and 30 minutes, including the double space the
        // format produces.
        assertEquals("Checket ind 08:00, checket ud 09:30 (Varighed: 1 time, og  30 minutter)", message());
        View third = button(R.id.third_button);
        // The negative button is visible here because the check-in is from an earlier day. It
        // deletes the old routes: the record empties, the third button dims, and after the wait
        // the panel returns to "first".
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.pump(100);
        assertTrue(main.mDriver.checkInRecord.entries().isEmpty());
        assertFalse(third.isEnabled());
        assertTrue(AppHarness.pumpUntil(() -> "first".equals(shown()), 5_000));
        assertTrue(third.isEnabled());
    }
}
