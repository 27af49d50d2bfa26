/*
 * Exercises lifecycle paths under Robolectric: confirmed and cancelled log out, the idle-logout
 * timer, closing the screen, and the permission requests with their explanation dialogs. It also
 * covers the uncaught-exception restart and the network callback the application registers. setUp
 * builds an AppHarness with a 500 ms receive interval; each test then logs in or launches the
 * activity itself. The tests read package-visible fields of FSDriverActivity and FSDriver to see
 * what was started or torn down. clickDialogButton idles the main looper after each click, so
 * effects show before the next assertion. queued walks the main looper's message list to count
 * pending CountDownTimer messages.
 */
package ssd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.CountDownTimer;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Predicate;

import app.driver.ui.CrashRestartHandler;
import io.reactivex.rxjava3.disposables.Disposable;

/** Log out and idle logout, the permission requests and their dialogs, crash restart, network callback. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String BACKGROUND = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
    /**
     * The values of PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED, passed as
     * grantResults to onRequestPermissionsResult.
     */
    private static final int GRANTED = 0;
    private static final int DENIED = -1;

    private AppHarness app;
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Tests write "logud_timeout", "brugGoogleMap" and "brugNotifikationer" into this preferences
     * file before logging in, and read "brugNotifikationer" back after a denial.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("ssd.android.FSDriver.main.prefs", 0);

    @Before
    public void setUp() throws Exception {
        ReceiveLoop.intervalMillis = 500;
        app = new AppHarness();
    }

    @After
    public void tearDown() {
        app.close();
    }

    private static void clickDialogButton(android.app.Dialog dialog, int which) {
        // Handles both the platform AlertDialog and the AppCompat one, since the explanation
        // dialogs are checked as plain Dialogs; any other Dialog type fails the cast.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        }
        // Idling runs everything the click posted to the main looper, so the dialog's result has
        // taken effect on return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** how many messages waiting on the main looper `which` accepts (read from the queue's own list) */
    private static int queued(Predicate<Message> which) throws ReflectiveOperationException {
        // mMessages is the queue's head and each Message links to the next through "next"; both
        // are non-public, hence reflection. The walk tests every pending message, delayed ones
        // included.
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        int count = 0;
        for (Message m = (Message) head.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m)) {
            count += which.test(m) ? 1 : 0;
        }
        return count;
    }

    private static String shownText(android.app.Dialog dialog) {
        // A dismissed dialog yields "", so contains checks fail for dialogs that are no longer
        // showing.
        return dialog.isShowing() ? AppHarness.screenText(dialog.getWindow().getDecorView()) : "";
    }

    @Test
    public void logOutConfirmedShutsTheAppDownCleanly() {
        shadowOf(context).grantPermissions(FINE, COARSE);
        FSDriverActivity activity = app.startLoggedIn();
        FSDriver driver = activity.mDriver;
        Thread receiveThread = driver.sender.receiveThread;
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With location granted, login registers two location listeners; the test later expects
        // both removed.
        assertEquals(2, shadowOf(locations).getLocationUpdateListeners().size());

        activity.findViewById(R.id.btnLogud).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.msgLogudQuestion), shadowOf(confirm).getMessage().toString());
        clickDialogButton(confirm, DialogInterface.BUTTON_POSITIVE);

        // Finishing follows the confirmed log out. By then the receive thread has ended, sender is
        // null, the poller is gone, send subscriptions are disposed, location listeners are
        // removed and the database is closed.
        assertTrue("screen finished", AppHarness.pumpUntil(activity::isFinishing, 10_000));
        assertFalse("receive thread ended", receiveThread.isAlive());
        assertNull(driver.sender);
        // Passes only when ready is false and no poller callback is still pending on pollHandler.
        assertFalse("poller stopped", driver.ready || activity.pollHandler.hasCallbacks(activity.poller));
        for (Object pipeline : driver.subscriptions) {
            assertTrue("send pipelines disposed", ((Disposable) pipeline).isDisposed());
        }
        assertTrue("location updates removed", shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertFalse("database closed", driver.database.isOpen());
    }

    @Test
    public void logOutCancelledChangesNothing() {
        FSDriverActivity activity = app.startLoggedIn();
        activity.findViewById(R.id.btnLogud).performClick();
        clickDialogButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Half a second with nothing finishing shows that the negative button only closes the
        // dialog.
        AppHarness.pump(500);
        assertFalse(activity.isFinishing());
        assertTrue(activity.mDriver.ready && activity.mDriver.sender.receiveThread.isAlive());
        assertTrue(activity.mDriver.database.isOpen());
    }

    @Test
    public void idleTimeoutOfZeroHoursLogsOutAsSoonAsTheTimerStarts() {
        // A timeout of 0 hours makes the idle timer fire as soon as it starts. With saved login
        // settings, the activity therefore finishes during setup, with sender and database already
        // torn down.
        prefs.edit().putInt("logud_timeout", 0).commit();
        app.presetSettings(AppHarness.GSM, AppHarness.ACCOUNT, AppHarness.KEY);
        FSDriverActivity activity = app.launcher().setup().get();
        assertTrue(activity.isFinishing());
        assertNull(activity.mDriver.sender);
        assertFalse(activity.mDriver.database.isOpen());
    }

    @Test
    public void idleTimeoutCountsHoursFromTheLastTouch() throws Exception {
        prefs.edit().putInt("logud_timeout", 1).commit();
        FSDriverActivity activity = app.startLoggedIn();
        // 50 of the 60 minutes pass without a touch and without a logout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(50));
        assertFalse(activity.isFinishing());
        long now = SystemClock.uptimeMillis();
        // Three touches restart the countdown three times; queued must then find exactly one
        // CountDownTimer message, so each restart cancels the previous countdown.
        for (int i = 0; i < 3; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        }
        assertEquals("one countdown runs, not one a touch", 1, queued(m -> m.getTarget() != null
                && m.getTarget().getClass().getName().startsWith(CountDownTimer.class.getName())));
        // Another 50 minutes: 100 since login but only 50 since the touches, so the hour counted
        // from the last touch has not run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(50));
        assertFalse("a touch starts the hour again", activity.isFinishing());
        // 11 more minutes make 61 since the last touch, past the hour, and the activity finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closedScreenStopsItsPollerAndMapRefresh() {
        // With "brugGoogleMap" on, a map refresh is posted as message 0 on mapHandler.
        prefs.edit().putBoolean("brugGoogleMap", true).commit();
        FSDriverActivity activity = app.startLoggedIn();
        assertTrue(activity.pollHandler.hasCallbacks(activity.poller));
        assertTrue("map refresh posted", activity.mapHandler.hasMessages(0));
        // Pausing, stopping and destroying the screen must remove both the poller callback and the
        // pending map message, or they would keep running for a dead activity.
        app.controller.pause().stop().destroy();
        assertFalse(activity.pollHandler.hasCallbacks(activity.poller));
        assertFalse(activity.mapHandler.hasMessages(0));
    }

    @Test
    public void deniedLocationShowsTheExplanationWhoseButtonAsksAgain() {
        FSDriverActivity activity = app.startLoggedIn();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Without location already held, login requests fine and coarse location together in one
        // request.
        assertEquals(Arrays.asList(FINE, COARSE), Arrays.asList(request.requestedPermissions));

        // Both answers denied: the location explanation dialog is shown.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {DENIED, DENIED});
        android.app.Dialog explanation = ShadowDialog.getLatestDialog();
        assertTrue(shownText(explanation).contains(context.getString(R.string.txt_GPS_dialog_text)));

        // With a rationale now due, the explanation's button requests fine location alone, with
        // request code 1.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        clickDialogButton(explanation, DialogInterface.BUTTON_POSITIVE);
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(FINE), Arrays.asList(request.requestedPermissions));
        assertEquals(1, request.requestCode);
    }

    @Test
    public void eachDenialGetsItsOwnExplanation() {
        FSDriverActivity activity = app.startLoggedIn();
        // denied for good (no rationale): the button opens the app's settings page instead
        activity.onRequestPermissionsResult(1, new String[] {FINE, COARSE}, new int[] {DENIED, DENIED});
        clickDialogButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // getNextStartedActivity removes the intent it returns, so later checks see only
        // activities started after this one.
        Intent settings = shadowOf(context).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:ssd.android", settings.getDataString());

        // location granted, background not: the background explanation asks for background location (code 3)
        shadowOf(context).grantPermissions(FINE, COARSE);
        // Granting both results leads to the background-location explanation instead.
        activity.onRequestPermissionsResult(1, new String[] {FINE, COARSE}, new int[] {GRANTED, GRANTED});
        android.app.Dialog background = ShadowDialog.getLatestDialog();
        assertTrue(shownText(background).contains(context.getString(R.string.gps_dialog_text)));
        clickDialogButton(background, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(BACKGROUND), Arrays.asList(request.requestedPermissions));
        assertEquals(3, request.requestCode);

        // background denied: its explanation again, and only one even when the answer comes twice
        activity.onRequestPermissionsResult(3, new String[] {BACKGROUND}, new int[] {DENIED});
        activity.onRequestPermissionsResult(3, new String[] {BACKGROUND}, new int[] {DENIED});
        // Only dialogs still showing are counted, so the second denial must not stack a second
        // explanation.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(android.app.Dialog::isShowing).count());
        assertTrue(shownText(ShadowDialog.getLatestDialog()).contains(context.getString(R.string.gps_dialog_text)));
    }

    @Test
    public void backgroundLocationIsAskedForOnceLocationIsHeld() {
        // With location already held, the first request at login is for background location alone,
        // with request code 1.
        shadowOf(context).grantPermissions(FINE, COARSE);
        FSDriverActivity activity = app.startLoggedIn();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(BACKGROUND), Arrays.asList(request.requestedPermissions));
        assertEquals(1, request.requestCode);

        // once refused, the next start explains first; its button asks for background location alone (code 3)
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(BACKGROUND, true);
        // Cycling the activity through pause, stop, restart, start and resume runs the start path
        // again; with a rationale due, it now shows the explanation first.
        app.controller.pause().stop().restart().start().resume();
        android.app.Dialog rationale = ShadowDialog.getLatestDialog();
        assertTrue(shownText(rationale).contains(context.getString(R.string.bg_location_rationale_text)));
        clickDialogButton(rationale, DialogInterface.BUTTON_POSITIVE);
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(BACKGROUND), Arrays.asList(request.requestedPermissions));
        assertEquals(3, request.requestCode);
    }

    @Test
    public void deniedNotificationPermissionTurnsTheNotificationSettingOff() {
        // With "brugNotifikationer" on, POST_NOTIFICATIONS is added to the first request after the
        // two location permissions.
        prefs.edit().putBoolean("brugNotifikationer", true).commit();
        FSDriverActivity activity = app.startLoggedIn();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(FINE, COARSE, Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(request.requestedPermissions));

        shadowOf(context).grantPermissions(FINE, COARSE);
        // Location granted but notifications denied: the setting turns off both in memory and in
        // the saved preferences.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {GRANTED, GRANTED, DENIED});
        assertFalse(activity.mDriver.preferences.store.useNotifications.value);
        assertFalse("saved", prefs.getBoolean("brugNotifikationer", true));
    }

    @Test
    public void uncaughtExceptionStartsTheLauncherActivityAgain() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The application installs CrashRestartHandler as the JVM's default handler when it
        // starts, before any activity.
        assertTrue(handler instanceof CrashRestartHandler);
        // a crash before any screen is up restarts the app too
        crash(handler);
        // The restart targets FSDriverActivity even though no screen was up at the time of the
        // crash.
        assertEquals(FSDriverActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());

        FSDriverActivity activity = app.startLoggedIn();
        crash(handler);
        Intent restart = shadowOf(context).getNextStartedActivity();
        assertEquals(FSDriverActivity.class.getName(), restart.getComponent().getClassName());
        // The restart intent starts a new task and clears the old one, and the activity that was
        // up is finishing.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertTrue(activity.isFinishing());
    }

    @SuppressWarnings("removal")
    private static void crash(Thread.UncaughtExceptionHandler handler) {
        // the handler ends the process with System.exit(1): stop that exit here, or it would end the test JVM
        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything, so only checkExit intervenes; it throws a
        // SecurityException carrying the exit status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("test crash"));
            // Reached only if the handler returned without trying to exit.
            fail("the handler exits the process");
        } catch (SecurityException exit) {
            // The handler must exit with status 1.
            assertEquals("exit 1", exit.getMessage());
        } finally {
            // The security manager is JVM-wide, so the previous one is put back even when an
            // assertion fails.
            System.setSecurityManager(before);
        }
    }

    @Test
    public void networkCallbackIsRegisteredAsTheDefaultWhenTheAppStarts() {
        // The application context is the FSDriver itself; no activity is started, so the callback
        // is registered when the application starts.
        FSDriver driver = (FSDriver) context;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertNotNull(driver.networkCallback);
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().contains(driver.networkCallback));
    }
}
