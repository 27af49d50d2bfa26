/*
 * Walks the main screen of FSDriverActivity under Robolectric: the login form and its checks, the
 * route and stop lists, and stop details in the WebView. It also covers Back, text zoom and the
 * two buttons on each stop row. setUp copies the routes file into a temporary folder, adding an
 * address latitude to stop 5001 so its address position differs from its stop position. A test may
 * rewrite that file before logging in. Stop details are read by base64-decoding the data last
 * loaded into the WebView. Rows are driven through the adapter directly or through AppHarness's
 * row taps.
 */
package ssd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.delivery.ui.StopListAdapter;
import ssd.android.befordring.BefordringsStopType;
import ssd.android.preferences.AppPreferences;
import ssd.android.preferences.NavigationType;

/** Log in, route list, stop list, stop details, Back, text size and the stop row buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppHarness app;
    private Path data;

    @Before
    public void setUp() throws Exception {
        ReceiveLoop.intervalMillis = 300;
        // stop 5001 (first stop of the first route) gets an address position apart from its stop position
        data = tmp.newFile("routes.txt").toPath();
        // "AdresseLatitude=55.6617" is appended after stop 5001's coordinates; because of it, the
        // navigation test expects coordinates rather than a street for row 0.
        Files.writeString(data, Files.readString(Paths.get("stubs/backend/routes.txt"), StandardCharsets.UTF_8)
                .replace("Latitude=55.6618 | Longitude=12.5098", "Latitude=55.6618 | Longitude=12.5098 | AdresseLatitude=55.6617"));
        app = new AppHarness(data);
    }

    @After
    public void tearDown() {
        app.close();
        // The interval is static, so it is set back to 10 s for later tests.
        ReceiveLoop.intervalMillis = 10000L;
    }

    private static void type(FSDriverActivity activity, String phone, String account, String key) {
        ((TextView) activity.findViewById(R.id.txtPhoneNumber)).setText(phone);
        ((TextView) activity.findViewById(R.id.txtUserAccount)).setText(account);
        ((TextView) activity.findViewById(R.id.txtClientKey)).setText(key);
    }

    private static boolean shown(FSDriverActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String details(FSDriverActivity activity) {
        WebView web = activity.findViewById(R.id.webView);
        // The WebView's last load data is base64; decoding it as UTF-8 gives the HTML with the
        // Danish letters intact for contains checks.
        return new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    @Test
    public void loginChecksPhoneAccountAndKeyAndEnterLogsIn() {
        // Blank account and key, so the automatic login attempt at start fails, and it must fail
        // without a toast.
        app.presetSettings(AppHarness.GSM, "", "");
        FSDriverActivity activity = app.launcher().setup().get();
        assertNull("no toast for the automatic attempt on start", ShadowToast.getLatestToast());
        // Each set must fail with err_TelNo: another prefix, +45 with 7 digits, +45 with 9 digits,
        // a blank account, and a blank key.
        String[][] bad = {
                {"+4612345678", AppHarness.ACCOUNT, AppHarness.KEY},
                {"+451234567", AppHarness.ACCOUNT, AppHarness.KEY},
                {"+45123456789", AppHarness.ACCOUNT, AppHarness.KEY},
                {AppHarness.GSM, " ", AppHarness.KEY},
                {AppHarness.GSM, AppHarness.ACCOUNT, " "}};
        for (String[] input : bad) {
            ShadowToast.reset();
            type(activity, input[0], input[1], input[2]);
            activity.findViewById(R.id.btnLogin).performClick();
            // The assertion message joins the inputs with "|", so a failure names the set that
            // slipped through.
            assertEquals(String.join("|", input), activity.getString(R.string.err_TelNo), ShadowToast.getTextOfLatestToast());
            assertFalse(activity.mDriver.tracking);
            assertTrue("the login form stays", shown(activity, R.id.txtClientKey));
        }

        // one press of Enter (key-down and key-up) is one attempt
        ShadowToast.reset();
        // Key-down then key-up of Enter must give exactly one toast, so only one of the two events
        // triggers a login attempt.
        activity.findViewById(R.id.txtClientKey).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.findViewById(R.id.txtClientKey).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(1, ShadowToast.shownToastCount());

        type(activity, AppHarness.GSM, AppHarness.ACCOUNT, AppHarness.KEY);
        // With valid fields, the key-down alone logs in, saves the three values in the settings
        // and loads the route list.
        activity.findViewById(R.id.txtClientKey).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(activity.mDriver.tracking);
        AppPreferences settings = activity.mDriver.preferences.store;
        assertEquals(AppHarness.GSM + AppHarness.ACCOUNT + AppHarness.KEY,
                settings.gsmNumber.value + settings.accountName.value + settings.password.value);
        assertTrue(AppHarness.pumpUntil(() -> AppHarness.screenText(activity.findViewById(R.id.rutelisteTabel))
                .contains("Eftermiddag Valby"), 10_000));
    }

    @Test
    public void backOnTheLoginFormLeavesTheApp() {
        app.presetSettings(AppHarness.GSM, "", "");
        FSDriverActivity activity = app.launcher().setup().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** opens the afternoon route, whose first row is a befordring header (only its destination, white on black) */
    private StopListAdapter openRouteWithHeaderRow() throws Exception {
        // Inserts a bstBefordring stop directly after route 102's header line, which makes it row
        // 0 of that route's stop list.
        Files.writeString(data, Files.readString(data).replace("route DelruteId=102 | Dag=0 | DelruteOverskrift=Eftermiddag Valby\n",
                "route DelruteId=102 | Dag=0 | DelruteOverskrift=Eftermiddag Valby\n"
                + "stop BefordringsId=5010 | StopType=bstBefordring | Tidspunkt=14:00 | Destination=Dagcenter Solsikken | Latitude=55.7 | Longitude=12.6\n"));
        FSDriverActivity activity = app.startLoggedIn();
        AppHarness.pump(500);
        AppHarness.tapRow(activity.findViewById(R.id.rutelisteTabel), 1);
        assertEquals(BefordringsStopType.bstBefordring, activity.stopAdapter.getItem(0).getStopType());
        return activity.stopAdapter;
    }

    /** binds row `to` into the view last bound for row `from`, as the list does with a row scrolled away */
    private static View rebind(StopListAdapter stops, int from, int to) {
        ListView list = stops.activity.beskedliste;
        // The inner getView builds a fresh view for row from; the outer call rebinds that view for
        // row to, as ListView does when it reuses a scrolled-away row.
        return stops.getView(to, stops.getView(from, null, list), list);
    }

    @Test
    public void recycledStopRowsShowTheirOwnFields() throws Exception {
        StopListAdapter stops = openRouteWithHeaderRow();
        View row = rebind(stops, 0, 1);
        TextView street = row.findViewById(R.id.tekst_gade);
        // The header row shows only its destination, so the passenger row bound into its view must
        // show the street field again.
        assertEquals(View.VISIBLE, street.getVisibility());
        assertEquals("Kirkevænget  3, 2500 Valby", street.getText().toString());

        View header = rebind(stops, 1, 0);
        // The other way round: the header bound into a passenger row's view must show its
        // destination in tekst_navn2.
        TextView destination = header.findViewById(R.id.tekst_navn2);
        assertEquals(View.VISIBLE, destination.getVisibility());
        assertEquals("Dagcenter Solsikken", destination.getText().toString());
    }

    @Test
    @Config(qualifiers = "land")
    public void recycledStopRowsShowTheirOwnFieldsInTheWideLayout() throws Exception {
        View row = rebind(openRouteWithHeaderRow(), 0, 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.tekst_gade).getVisibility());
        TextView city = row.findViewById(R.id.tekst_navn2);
        assertEquals("2500 Valby", city.getText().toString());
        // In the wide layout tekst_navn2 holds the postal city; rebinding from the white-on-black
        // header must reset its text colour to black.
        assertEquals("dark on the light row", Color.BLACK, city.getCurrentTextColor());
    }

    @Test
    public void routeOpensStopsStopOpensDetailsAndBackStepsOut() {
        FSDriverActivity activity = app.startLoggedIn();
        AppHarness.pump(500);
        ListView stops = activity.findViewById(R.id.beskedListeTabel);

        ListView routes = activity.findViewById(R.id.rutelisteTabel);
        // Route 0 has a note and shows the note icon; route 1 has none and hides it.
        assertEquals("the route with a note shows the note icon", View.VISIBLE,
                routes.getChildAt(0).findViewById(R.id.tekst_remarks_icon).getVisibility());
        assertEquals(View.GONE, routes.getChildAt(1).findViewById(R.id.tekst_remarks_icon).getVisibility());
        AppHarness.tapRow(routes, 0);
        assertFalse(shown(activity, R.id.rutelisteTabel));
        assertTrue(shown(activity, R.id.beskedListeTabel));
        assertTrue(((TextView) activity.findViewById(R.id.txtRouteHeader)).getText().toString().startsWith("Formiddag Valby 07:45"));
        assertEquals("0/3", ((TextView) activity.findViewById(R.id.txtRouteStatus)).getText().toString());
        assertEquals("Husk nøgle til Solsikken", ((TextView) activity.findViewById(R.id.txtNote)).getText().toString());
        assertEquals("one row a passenger stop", 6, stops.getAdapter().getCount());

        // the row's second button shows the stop: a pickup gets the pickup buttons
        AppHarness.tapInRow(stops, 0, R.id.change_route_button);
        assertTrue(shown(activity, R.id.webView));
        assertFalse(shown(activity, R.id.beskedListeTabel));
        assertTrue(shown(activity, R.id.hentButtons));
        assertFalse(shown(activity, R.id.slipButtons));
        assertTrue(details(activity).contains("Skovlyvej"));

        // btnHentTilbage returns from the details to the stop list with the note shown again.
        activity.findViewById(R.id.btnHentTilbage).performClick();
        AppHarness.pump(300);
        assertTrue(shown(activity, R.id.beskedListeTabel));
        assertTrue(shown(activity, R.id.txtNote));
        AppHarness.tapInRow(stops, 3, R.id.change_route_button);
        assertTrue("a drop-off gets the drop-off buttons", shown(activity, R.id.slipButtons));
        assertFalse(shown(activity, R.id.hentButtons));

        // The first Back closes the details and the second leaves the stop list; a third on the
        // route list keeps the app open.
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(shown(activity, R.id.rutelisteTabel));
        assertFalse(shown(activity, R.id.beskedListeTabel));
        assertFalse(shown(activity, R.id.webView));
        activity.onBackPressed();
        assertTrue("Back on the route list does not leave the app", shown(activity, R.id.rutelisteTabel));
        assertFalse(activity.isFinishing());
    }

    private static int largeFont(FSDriverActivity activity) {
        // Reads the pixel size from the ".l" CSS rule in the decoded HTML; the pattern allows a
        // minus sign.
        Matcher m = Pattern.compile("\\.l \\{font-size: (-?\\d+)px").matcher(details(activity));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    private static void press(FSDriverActivity activity, int button, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(button).performClick();
        }
        // One pump after all the clicks lets the lists and the WebView redraw before the sizes are
        // read.
        AppHarness.pump(300);
    }

    @Test
    public void plusAndMinusSizeWhatIsShownWithinBounds() {
        FSDriverActivity activity = app.startLoggedIn();
        AppHarness.pump(500);
        ListView routes = activity.findViewById(R.id.rutelisteTabel);
        ListView stops = activity.findViewById(R.id.beskedListeTabel);

        // 15 presses reach the 40 px ceiling of the route list text, and 20 presses back reach the
        // 10 px floor.
        press(activity, R.id.zoomInButton, 15);
        assertEquals(40f, ((TextView) routes.getChildAt(0).findViewById(R.id.DelrutText)).getTextSize(), 0f);
        press(activity, R.id.zoomOutButton, 20);
        assertEquals(10f, ((TextView) routes.getChildAt(0).findViewById(R.id.DelrutText)).getTextSize(), 0f);
        assertEquals(18, (int) activity.mDriver.preferences.store.orderTextSize.value);

        AppHarness.tapRow(routes, 0);
        // The stop list and its note follow the same 10 to 40 px bounds, and the stop list's size
        // is saved in overviewTextSize.
        press(activity, R.id.zoomInButton, 15);
        assertEquals(40f, ((TextView) stops.getChildAt(0).findViewById(R.id.tekst_navn)).getTextSize(), 0f);
        assertEquals(40f, ((TextView) activity.findViewById(R.id.txtNote)).getTextSize(), 0f);
        press(activity, R.id.zoomOutButton, 20);
        assertEquals(10f, ((TextView) stops.getChildAt(0).findViewById(R.id.tekst_navn)).getTextSize(), 0f);
        assertEquals(10, (int) activity.mDriver.preferences.store.overviewTextSize.value);

        AppHarness.tapInRow(stops, 0, R.id.change_route_button);
        int start = largeFont(activity);
        // Detail zoom moves 2 px a step and caps at +10 and -5 steps, so 15 presses give start +
        // 20 and 20 presses back give start - 10.
        press(activity, R.id.zoomInButton, 15);
        assertEquals("detail zoom stops at +10 (2 px a step)", start + 20, largeFont(activity));
        press(activity, R.id.zoomOutButton, 20);
        assertEquals("and at -5", start - 10, largeFont(activity));
        assertEquals(10, (int) activity.mDriver.preferences.store.orderTextSize.value);
    }

    @Test
    public void stopRowNavigationButtonOpensTheChosenNavigation() {
        FSDriverActivity activity = app.startLoggedIn();
        AppHarness.pump(500);
        AppHarness.tapRow(activity.findViewById(R.id.rutelisteTabel), 0);
        ListView stops = activity.findViewById(R.id.beskedListeTabel);
        String maps = "com.google.android.apps.maps";
        Object[][] expected = {
                // row 0: address position apart from the stop position -> coordinates; row 1: the street address
                {NavigationType.ntKlassisk, 0, null, "https://maps.google.com/?saddr=My+Location&daddr=55.6618,+12.5098&directionsmode=driving"},
                {NavigationType.ntKlassisk, 1, null, "https://maps.google.com/?saddr=My+Location&daddr=Lyngbakken 7, 2500 Valby&directionsmode=driving"},
                {NavigationType.ntModerneIndirekte, 0, maps, "geo:0,0?q=55.6618,12.5098(Skovlyvej)"},
                {NavigationType.ntModerneIndirekte, 1, maps, "geo:55.6655,12.5187?q=Lyngbakken+7,+2500+Valby,+Danmark"},
                {NavigationType.ntModerneDirekte, 0, maps, "google.navigation:q=55.6618,+12.5098"},
                {NavigationType.ntModerneDirekte, 1, maps, "google.navigation:q=Lyngbakken+7,+2500+Valby,+Danmark"}};
        // Each case sets the navigation type, taps the row's details button and checks the VIEW
        // intent's URI and package. The classic type leaves the package null, so no app is named
        // in the intent.
        for (Object[] e : expected) {
            activity.mDriver.preferences.store.navigationType.setValue((NavigationType) e[0]);
            AppHarness.tapInRow(stops, (Integer) e[1], R.id.view_details_button);
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(e[0] + " row " + e[1], e[3], intent.getData().toString());
            assertEquals(e[2], intent.getPackage());
            assertTrue("the tapped stop is shown behind the navigation", shown(activity, R.id.webView));
            // Back closes the details left open behind the navigation, so the next case starts
            // from the stop list.
            activity.onBackPressed();
            AppHarness.pump(300);
        }
    }
}
