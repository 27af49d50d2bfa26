/*
 * Drives the settings screen through the main screen's menu under Robolectric and checks what the
 * main screen does with the result code that screen returns. Each test builds a fresh AppHarness
 * in setUp and closes it in tearDown. The one test that needs a second backend starts its own
 * FsBackend on an edited copy of the route data, and tearDown stops it and deletes that copy only
 * when it was created. openSettings stores the started intent in the request field, and leave
 * hands the settings result back against that same intent, so leave must follow an openSettings
 * call on the same main screen.
 */
package ssd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import ssd.android.stub.FsBackend;

/** Settings: the menu's settings screen, its result flags, locked settings and the old properties file. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private AppHarness app;
    /**
     * Second backend, null unless a test started it; tearDown relies on this null check to decide
     * whether to stop it and delete otherData.
     */
    private FsBackend other;
    private Path otherData;
    /**
     * Intent of the most recent settings start, kept so leave can deliver the result against the
     * request that produced it; each openSettings call overwrites it.
     */
    private Intent request;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
        if (other != null) {
            other.stop();
            Files.deleteIfExists(otherData);
        }
    }

    /** opens the settings screen from the main screen's menu, as request 100 */
    private IndstillingerActivity openSettings(FSDriverActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Robolectric only records the start, so the pending start is taken from the shadow and
        // its request code checked before anything is built from it.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        request = started.intent;
        // The settings activity is built by hand from the captured intent; setup carries it
        // through the lifecycle up to a visible, resumed screen.
        return Robolectric.buildActivity(IndstillingerActivity.class, started.intent).setup().get();
    }

    /** presses Back on the settings screen and hands its result to the main screen */
    private int leave(FSDriverActivity main, IndstillingerActivity settings) {
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        // The result code is a set of flags; it is read from the shadow and delivered with
        // receiveResult, which stands in for the system calling the main screen's
        // onActivityResult.
        int flags = shadowOf(settings).getResultCode();
        shadowOf(main).receiveResult(request, flags, shadowOf(settings).getResultIntent());
        return flags;
    }

    private static <T extends View> T editor(Activity settings, String key) {
        // Each editor in the settings list is tagged with its preference key, so the key finds its
        // widget; findViewWithTag gives null for an unknown key, and the generic cast is
        // unchecked, so a wrong key or widget type only fails where the caller uses the result.
        return settings.findViewById(R.id.settingsList).findViewWithTag(key);
    }

    @Test
    public void changedSettingsAreAppliedByMainScreenAndKeptAfterRestart() throws Exception {
        // The second backend serves a copy of the shared route file in which route 201 gets Dag=0
        // instead of 1 and the heading "Anden server", so the main list can show which backend it
        // loaded from.
        otherData = Files.createTempFile("routes", ".txt");
        String moved = new String(Files.readAllBytes(Paths.get("stubs/backend/routes.txt")), StandardCharsets.UTF_8)
                .replace("DelruteId=201 | Dag=1 | DelruteOverskrift=Hospitalskørsel", "DelruteId=201 | Dag=0 | DelruteOverskrift=Anden server");
        Files.write(otherData, moved.getBytes(StandardCharsets.UTF_8));
        // Started on port 0 and read back through serviceUrl, so the test never fixes a port
        // itself.
        other = FsBackend.start(0, otherData, Paths.get("stubs/backend/apk"));

        FSDriverActivity main = app.startLoggedIn();
        IndstillingerActivity settings = openSettings(main);
        EditText url = editor(settings, "override_webservice_url");
        // The field first shows the harness backend's URL, proving the editor starts from the
        // stored value.
        assertEquals(app.backend.serviceUrl(), url.getText().toString());
        url.setText(other.serviceUrl());
        ((EditText) editor(settings, "order_textsize_px")).setText("31");
        CheckBox map = editor(settings, "brugGoogleMap");
        assertFalse(map.isChecked());
        map.performClick();
        // Three kinds of change (service URL, text size, map) give result code 3; leave delivers
        // it before the checks below run.
        assertEquals(3, leave(main, settings));

        assertEquals(View.VISIBLE, main.mapPanel.getVisibility());
        // Reloading happens in the background, so pumpUntil runs the loopers for up to 20 seconds
        // until the new heading appears.
        assertTrue("routes reloaded from the new service URL",
                AppHarness.pumpUntil(() -> AppHarness.screenText(main.rutelister).contains("Anden server"), 20_000));
        shadowOf(main.rutelister).performItemClick(0);
        // getTextSize reports pixels, so the 31 typed into order_textsize_px must come back as
        // exactly 31f on the first stop row.
        assertTrue("stop rows in the new text size", AppHarness.pumpUntil(() -> main.beskedliste.getChildCount() > 0
                && ((TextView) main.beskedliste.getChildAt(0).findViewById(R.id.tekst_navn)).getTextSize() == 31f, 5_000));

        // the screen reads a fresh store from storage, as the next start does
        IndstillingerActivity again = openSettings(main);
        assertEquals(other.serviceUrl(), ((TextView) editor(again, "override_webservice_url")).getText().toString());
        assertEquals("31", ((TextView) editor(again, "order_textsize_px")).getText().toString());
        assertTrue(((CheckBox) editor(again, "brugGoogleMap")).isChecked());
    }

    @Test
    public void settingLockedByBackendCannotBeChangedAndNoChangeGivesNoFlags() {
        FSDriverActivity main = app.startLoggedIn();
        // Locking comes from the backend after login, so the test waits until the store marks
        // useCheckInOut readOnly; opening the screen earlier would check a value not yet locked.
        assertTrue("the stand-in locks brugCheckIndUd",
                AppHarness.pumpUntil(() -> main.mDriver.preferences.store.useCheckInOut.readOnly, 20_000));
        IndstillingerActivity settings = openSettings(main);
        CheckBox locked = editor(settings, "brugCheckIndUd");
        assertTrue(locked.isChecked());
        assertFalse(locked.isEnabled());
        // The click is attempted anyway; result 0 and the box still checked on a reopened screen
        // show that neither the widget nor the store took a change.
        locked.performClick();
        assertEquals(0, leave(main, settings));
        assertTrue(((CheckBox) editor(openSettings(main), "brugCheckIndUd")).isChecked());
    }

    @Test
    public void changedLoginBeforeLoginRefillsLoginFields() {
        // The phone number is preset to "123" instead of AppHarness.GSM; the tracking check below
        // shows the app then stays logged out with the login form on screen.
        app.presetSettings("123", AppHarness.ACCOUNT, AppHarness.KEY);
        FSDriverActivity main = app.launcher().setup().get();
        assertFalse(main.mDriver.tracking);
        IndstillingerActivity settings = openSettings(main);
        ((EditText) editor(settings, "gsmnummer")).setText(AppHarness.GSM);
        // Changing only the phone number gives result 1, and the main screen answers it by writing
        // the new number into the login form.
        assertEquals(1, leave(main, settings));
        assertEquals(AppHarness.GSM, ((TextView) main.findViewById(R.id.txtPhoneNumber)).getText().toString());
    }

    @Test
    public void oldPropertiesFileShowsOnFirstStart() throws Exception {
        // The old-format file is written to the app's files directory before the activity exists,
        // so the first start finds it.
        Path old = RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve("fsdriver.properties");
        // The lines mix plain keys, keys with the ssd.android.FSDriver.pref. prefix, and .default
        // and .locked entries: the asserts show that the prefixed account "gammel" wins over the
        // plain kontonavn, and that toastSekunder shows its .default value 9, not 3, disabled
        // because of .locked=true.
        Files.write(old, String.join("\n", "gsmnummer=+4587654321", "kontonavn=ignored",
                "ssd.android.FSDriver.pref.kontonavn=gammel", "adgangskode=9999",
                "toastSekunder=3", "toastSekunder.default=9", "toastSekunder.locked=true").getBytes(StandardCharsets.UTF_8));
        // create alone is enough, since the login fields are already filled once onCreate has run.
        FSDriverActivity main = app.launcher().create().get();
        assertEquals("+4587654321", ((TextView) main.findViewById(R.id.txtPhoneNumber)).getText().toString());
        assertEquals("gammel", ((TextView) main.findViewById(R.id.txtUserAccount)).getText().toString());
        assertEquals("9999", ((TextView) main.findViewById(R.id.txtClientKey)).getText().toString());
        TextView seconds = editor(openSettings(main), "toastSekunder");
        assertEquals("9", seconds.getText().toString());
        assertFalse(seconds.isEnabled());

        // the old file is taken over once: a number saved since is what the next start shows
        main.mDriver.preferences.store.gsmNumber.setValue(AppHarness.GSM);
        main.mDriver.preferences.saveAll();
        main.mDriver.preferences = null; // a new process
        FSDriverActivity next = app.launcher().create().get();
        // The test leaves the properties file on disk, so seeing AppHarness.GSM instead of
        // +4587654321 rules out a second import.
        assertEquals(AppHarness.GSM, ((TextView) next.findViewById(R.id.txtPhoneNumber)).getText().toString());
    }
}
