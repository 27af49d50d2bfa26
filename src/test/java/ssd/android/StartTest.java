/*
 * Checks the application and the launcher activity in the order Android brings them up.
 * Robolectric creates the FSDriver application before the test body runs, so its database and
 * version info can be checked first. The activity then goes through create alone, so the login
 * fields can be read before any login happens, and only afterwards through start, postCreate,
 * resume and visible, where a valid stored login turns tracking on. Routes arrive in the
 * background, so the test pumps until the list holds the two routes of the data file.
 */
package ssd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start: the application and the launcher activity as Android creates them. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void startShowsLoginFormFilledFromSettingsThenLogsInByItself() {
        FSDriver driver = (FSDriver) RuntimeEnvironment.getApplication();
        assertNotNull("FSDriver.onCreate builds the database", driver.database);
        assertEquals("1.0.0", driver.versionInfo.versionName);

        app.presetSettings(AppHarness.GSM, AppHarness.ACCOUNT, AppHarness.KEY);
        FSDriverActivity activity = app.launcher().create().get();
        assertEquals(AppHarness.GSM, ((TextView) activity.findViewById(R.id.txtPhoneNumber)).getText().toString());
        assertEquals(AppHarness.ACCOUNT, ((TextView) activity.findViewById(R.id.txtUserAccount)).getText().toString());
        assertEquals(AppHarness.KEY, ((TextView) activity.findViewById(R.id.txtClientKey)).getText().toString());

        // app.controller is the controller launcher() built, so the lifecycle continues on the
        // same activity instance checked above.
        app.controller.start().postCreate(null).resume().visible();
        assertTrue("valid stored values log in on start", driver.tracking);
        assertTrue("routes of the data file arrive",
                AppHarness.pumpUntil(() -> driver.ruteList.size() == 2, 20_000));
    }
}
