/*
 * Opens the preview screen from the logged-in main activity's menu and drives it against a
 * per-test copy of the backend stub's route file. The day buttons change the shown day, and step
 * waits for each load by watching for a new route adapter. shown reads a list's text only while
 * that view is visible, so an empty string doubles as a check that a view is hidden. One test
 * walks routes, stops, details and back; the other edits the data file after the first load to
 * show which days are fetched again and which come from the cache.
 */
package ssd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;

import ssd.android.preview.PreviewActivity;

/** Preview: another day's routes and stops from the backend, through the menu's Preview. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    private AppHarness app;
    private Path data;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own copy, so edits never touch the stub file that other tests read.
        data = Files.createTempFile("routes", ".txt");
        Files.copy(Paths.get("stubs/backend/routes.txt"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        app = new AppHarness(data);
    }

    @After
    public void tearDown() throws Exception {
        app.close();
        Files.deleteIfExists(data);
    }

    private PreviewActivity openPreview() {
        FSDriverActivity main = app.startLoggedIn();
        shadowOf(main).clickMenuItem(R.id.action_Preview);
        // Robolectric records the started intent instead of starting the activity, so the test
        // builds PreviewActivity from that same intent and takes it through create, start and
        // resume itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
    }

    private static String shown(PreviewActivity preview, int id) {
        View view = preview.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? AppHarness.screenText(view) : "";
    }

    /** waits until the route list shows a text containing `text` */
    private static void awaitRoutes(PreviewActivity preview, String text) {
        assertTrue("route list shows " + text + ", but shows: " + shown(preview, R.id.LsvRuter),
                AppHarness.pumpUntil(() -> shown(preview, R.id.LsvRuter).contains(text), 20_000));
    }

    private static void click(PreviewActivity preview, int id) {
        preview.findViewById(id).performClick();
        // Pumps 200 ms after each click so the screen has changed before the next assertion.
        AppHarness.pump(200);
    }

    private static void clickRow(PreviewActivity preview, int listId, int position) {
        ListView list = preview.findViewById(listId);
        shadowOf(list).performItemClick(position);
        AppHarness.pump(200);
    }

    /** clicks a day button and waits until the loaded day is shown */
    private static void step(PreviewActivity preview, int button) {
        // Captured before the click: every load, cached or not, installs a new adapter, so a
        // change of identity marks the new day as shown.
        Object before = preview.ruteListAdapter;
        preview.findViewById(button).performClick();
        assertTrue(AppHarness.pumpUntil(() -> preview.ruteListAdapter != before, 20_000));
    }

    private static String day(int offset) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, offset);
        // Two-digit day and month and four-digit year joined by dots, for today plus offset days;
        // the date button's text is compared in this form.
        return String.format("%1$td.%1$tm.%1$tY", day);
    }

    private static String details(PreviewActivity preview) {
        // The WebView receives its HTML as Base64 data, so it is decoded as UTF-8 before being
        // searched.
        String data = shadowOf((WebView) preview.findViewById(R.id.Browser)).getLastLoadData().data;
        return new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    @Test
    public void previewShowsTomorrowTodayStopsDetailsBackAndEmptyDay() {
        PreviewActivity preview = openPreview();
        awaitRoutes(preview, "Hospitalskørsel");
        assertFalse(shown(preview, R.id.LsvRuter).contains("Valby"));
        // Preview opens on tomorrow: only that day's route is listed, and the date button ends
        // with day(1).
        assertTrue(((Button) preview.findViewById(R.id.BtnDato)).getText().toString().endsWith(day(1)));

        // One step back is today, whose list holds both of today's routes.
        step(preview, R.id.BtnMod);
        awaitRoutes(preview, "Formiddag Valby");
        assertTrue(shown(preview, R.id.LsvRuter).contains("Eftermiddag Valby"));

        clickRow(preview, R.id.LsvRuter, 1);
        String stops = shown(preview, R.id.LsvOrdrer);
        assertTrue(stops, stops.contains("Poul Erik Mortensen"));
        // Picking a route replaces the route list with its stops, so the route list reads as
        // hidden.
        assertEquals("", shown(preview, R.id.LsvRuter));

        clickRow(preview, R.id.LsvOrdrer, 0);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.Browser).getVisibility());
        assertEquals("", shown(preview, R.id.LsvOrdrer));
        assertTrue(details(preview), details(preview).contains("<b>Mogens Kj&#230;rgaard</b>"));

        // BtnList climbs one level per click, stops and then routes, and hides itself once the
        // route list is back.
        click(preview, R.id.BtnList);
        assertTrue(shown(preview, R.id.LsvOrdrer).contains("Poul Erik Mortensen"));
        click(preview, R.id.BtnList);
        assertTrue(shown(preview, R.id.LsvRuter).contains("Formiddag Valby"));
        assertEquals(View.GONE, preview.findViewById(R.id.BtnList).getVisibility());

        // From today two steps forward reach day 2, which has no routes, so the list shows the
        // empty-day text with that date.
        step(preview, R.id.BtnPlus);
        step(preview, R.id.BtnPlus);
        awaitRoutes(preview, "Ingen ture " + day(2));
    }

    /** Each day is asked for with its own offset (past days too); a day already loaded comes from the cache. */
    @Test
    public void dayOffsetGoesToBackendAndLoadedDayIsReused() throws Exception {
        PreviewActivity preview = openPreview();
        awaitRoutes(preview, "Hospitalskørsel");
        // After day 1 has been loaded, its heading is renamed in the file and route 102 moves to
        // the day before today.
        String changed = new String(Files.readAllBytes(data), StandardCharsets.UTF_8)
                .replace("Hospitalskørsel", "Ny overskrift")
                .replace("DelruteId=102 | Dag=0", "DelruteId=102 | Dag=-1");
        Files.write(data, changed.getBytes(StandardCharsets.UTF_8));

        // Today is fetched again, so 102 is gone from it; one more step back fetches day -1, where
        // only 102 now appears.
        step(preview, R.id.BtnMod);
        awaitRoutes(preview, "Formiddag Valby");
        assertFalse(shown(preview, R.id.LsvRuter).contains("Eftermiddag Valby"));
        step(preview, R.id.BtnMod);
        awaitRoutes(preview, "Eftermiddag Valby");
        assertFalse(shown(preview, R.id.LsvRuter).contains("Formiddag Valby"));

        step(preview, R.id.BtnPlus);
        step(preview, R.id.BtnPlus);
        // Day 1 still shows the old heading because it comes from the cache rather than the edited
        // file.
        awaitRoutes(preview, "Hospitalskørsel");
        // Six more steps from day 1 reach offset 7, the last day BtnPlus allows.
        for (int offset = 2; offset <= 7; offset++) {
            step(preview, R.id.BtnPlus);
        }
        assertEquals(7, preview.dayOffset);
        assertFalse("no stepping past a week ahead", preview.findViewById(R.id.BtnPlus).isEnabled());
        assertTrue(preview.findViewById(R.id.BtnMod).isEnabled());
    }
}
