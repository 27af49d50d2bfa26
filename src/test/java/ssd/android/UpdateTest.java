/*
 * Robolectric tests of the menu's Update action against a temporary download area. Each test calls
 * start, which writes an optional version file, copies the stub package beside it and starts a
 * logged-in app through AppHarness over the stub routes. The test then chooses Update and polls
 * until the dialog shows an expected status string. For a newer version it checks the installer
 * handoff (a self-addressed intent and a PackageInstaller session); otherwise it checks that
 * nothing reached the installer. start sets app and apkDir, which tearDown releases, so every test
 * must call start exactly once.
 */
package ssd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import app.driver.ui.UpdateDialogFragment;

/** Update: the menu's Update checks the download area's version and hands a newer package to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Set per test by start; tearDown calls close on it, so a test that never calls start fails in
     * tearDown.
     */
    private AppHarness app;
    private Path apkDir;

    @After
    public void tearDown() throws Exception {
        app.close();
        // The directory's files are deleted first because Files.delete throws on a non-empty
        // directory; start only writes flat files, so one level is enough.
        try (var files = Files.list(apkDir)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.delete(file);
            }
        }
        Files.delete(apkDir);
    }

    /** starts the app with a download area holding the given fsdriver.version text (none if null) and the package */
    private FSDriverActivity start(String version) throws Exception {
        apkDir = Files.createTempDirectory("apk");
        // A null version leaves the file out, which the third test uses as the missing-version
        // case.
        if (version != null) {
            Files.write(apkDir.resolve("fsdriver.version"), version.getBytes(StandardCharsets.UTF_8));
        }
        // Both stub paths are relative, so they resolve against the working directory and the
        // tests must run from the project root.
        Files.copy(Paths.get("stubs/backend/apk/fsdriver.apk"), apkDir.resolve("fsdriver.apk"));
        app = new AppHarness(Paths.get("stubs/backend/routes.txt"), apkDir);
        return app.startLoggedIn();
    }

    /** chooses Update in the menu and waits until the dialog's status text is `status` */
    private static UpdateDialogFragment update(FSDriverActivity main, int status) {
        // Drops intents started earlier, so a later peek or get sees only what this click caused;
        // the second test's final assertNull depends on this.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(main).clickMenuItem(R.id.action_Update);
        return awaitStatus(main, status);
    }

    /** the open update dialog, once its status text is `status` */
    private static UpdateDialogFragment awaitStatus(FSDriverActivity main, int status) {
        // Waits before the lookup by the tag "update"; a fragment not yet added gives null, and
        // dialog.statusText would then throw.
        AppHarness.pump(200);
        UpdateDialogFragment dialog = (UpdateDialogFragment) main.getSupportFragmentManager().findFragmentByTag("update");
        String expected = main.getString(status);
        // The message argument is evaluated before pumpUntil runs, so a timeout reports the status
        // text from the start of the wait.
        assertTrue(dialog.statusText.getText().toString(),
                AppHarness.pumpUntil(() -> expected.contentEquals(dialog.statusText.getText()), 20_000));
        return dialog;
    }

    private static TextView snackbarText(FSDriverActivity main) {
        return main.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
    }

    @Test
    public void newerVersionIsHandedToInstallerAndFailureShowsSnackbar() throws Exception {
        // 1.0.1 is one patch above the 1.0.0 that the second test treats as the current version.
        FSDriverActivity main = start("No=1.0.1\n");
        update(main, R.string.obligatoriskUpdate);
        assertTrue("the committed install session reports to the app",
                AppHarness.pumpUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20_000));
        Intent installed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("ssd.android.FSDriver.UPDATE_INSTALLED", installed.getAction());
        assertEquals(FSDriverActivity.class.getName(), installed.getComponent().getClassName());
        // Assumes the first session is the one this update committed.
        PackageInstaller.SessionInfo session = main.getPackageManager().getPackageInstaller().getAllSessions().get(0);
        assertEquals("ssd.android", session.getAppPackageName());

        // the installer reports a failure: its message shows until the snackbar's button is pressed
        installed.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        installed.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Pakken kunne ikke installeres");
        app.controller.newIntent(installed);
        AppHarness.pump(500);
        assertEquals("Pakken kunne ikke installeres", snackbarText(main).getText().toString());
        main.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The view lookup returns null once the snackbar has left the window.
        assertTrue(AppHarness.pumpUntil(() -> snackbarText(main) == null, 5_000));

        // ... or until its timer runs out, (toastSekunder - 1) seconds
        app.controller.newIntent(installed);
        AppHarness.pump(500);
        assertEquals("Pakken kunne ikke installeres", snackbarText(main).getText().toString());
        assertTrue(AppHarness.pumpUntil(() -> snackbarText(main) == null, 10_000));
    }

    @Test
    public void sameVersionSaysUpToDateAndCloses() throws Exception {
        update(start("No=1.0.0\n"), R.string.updateTekst);
        // Android builds the open dialog anew with the screen (as after a process restore); it checks again
        app.controller.recreate();
        FSDriverActivity main = app.controller.get();
        UpdateDialogFragment dialog = awaitStatus(main, R.string.updateTekst);
        // The progress bar is checked only after the status text has settled.
        AppHarness.pump(200);
        assertEquals(View.GONE, dialog.progressBar.getVisibility());
        dialog.closeButton.performClick();
        AppHarness.pump(200);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("update"));
        assertNull("nothing handed to the installer", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void missingOrMalformedVersionShowsErrorAndCloseButton() throws Exception {
        FSDriverActivity main = start(null);
        UpdateDialogFragment dialog = update(main, R.string.exception);
        AppHarness.pump(200);
        assertEquals(View.VISIBLE, dialog.closeButton.getVisibility());
        assertTrue(main.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());

        // a version that is not major.minor.patch fails the check the same way
        dialog.closeButton.performClick();
        // Creates the file that start(null) left out; "1.1" has only two parts.
        Files.write(apkDir.resolve("fsdriver.version"), "No=1.1\n".getBytes(StandardCharsets.UTF_8));
        dialog = update(main, R.string.exception);
        AppHarness.pump(200);
        assertEquals(View.VISIBLE, dialog.closeButton.getVisibility());
        assertTrue(main.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }
}
