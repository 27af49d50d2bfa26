/*
 * Drives FSDriverActivity under Robolectric against an FsBackend server on a port the system
 * chooses. A test constructs the harness, can store a login, builds the launcher activity and then
 * alternates idling the main looper with short real sleeps so the app's background threads can
 * progress. close() stops the app's receive thread before stopping the backend. The static helpers
 * read the text on screen and tap list rows, pumping afterwards so the UI reacts.
 */
package ssd.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ssd.android.stub.FsBackend;

/**
 * Runs the app as a configured phone does: the backend stand-in on a free localhost port, the app's stored
 * settings pointing at it, the launcher activity created from the manifest, and the main looper pumped while the
 * app's own threads talk to the stand-in.
 */
public final class AppHarness {
    public static final String GSM = "+4512345678";
    public static final String ACCOUNT = "demo";
    public static final String KEY = "1234";

    public final FsBackend backend;
    /**
     * Set by launcher(); close() reaches the activity's driver through it, and it stays null if no
     * activity was built.
     */
    public ActivityController<FSDriverActivity> controller;

    public AppHarness(Path dataFile) throws Exception {
        this(dataFile, Paths.get("stubs/backend/apk"));
    }

    /** the stand-in serving its update download area (fsdriver.version, fsdriver.apk) from apkDir */
    public AppHarness(Path dataFile, Path apkDir) throws Exception {
        // Port 0 lets the server pick a free port; serviceUrl() later reports the one in use.
        backend = FsBackend.start(0, dataFile, apkDir);
        // Robolectric's clock starts far in the past; the app's "today" rules need the real date
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    public AppHarness() throws Exception {
        this(Paths.get("stubs/backend/routes.txt"));
    }

    /** stores the login and the service URL as the settings screen would have saved them */
    public AppHarness presetSettings(String gsm, String account, String key) {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor prefs = context.getSharedPreferences("ssd.android.FSDriver.main.prefs", 0).edit();
        prefs.putString("gsmnummer", gsm).putString("kontonavn", account).putString("adgangskode", key);
        prefs.putString("override_webservice_url", backend.serviceUrl());
        // commit() writes synchronously, so the values are stored before the activity is created.
        prefs.commit();
        return this;
    }

    /** the launcher activity, resolved from the manifest as Android does */
    public ActivityController<FSDriverActivity> launcher() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        controller = Robolectric.buildActivity(FSDriverActivity.class, launch);
        return controller;
    }

    /** starts the app and pumps until it has logged in and shows the routes of the data file */
    public FSDriverActivity startLoggedIn() {
        presetSettings(GSM, ACCOUNT, KEY);
        // setup() takes the activity through create, start and resume, so the app begins logging
        // in on its own threads.
        FSDriverActivity activity = launcher().setup().get();
        // The result of pumpUntil is ignored: if the data file holds fewer than two routes, this
        // waits the full 20 seconds and returns the activity anyway.
        pumpUntil(() -> activity.mDriver.ruteList != null && activity.mDriver.ruteList.size() >= 2, 20_000);
        return activity;
    }

    /** advances the main looper in small steps while the app's background threads work */
    public static void pump(long millis) {
        // A condition that is never true makes pumpUntil run for the whole time.
        pumpUntil(() -> false, millis);
    }

    public static boolean pumpUntil(BooleanSupplier done, long timeoutMillis) {
        // The deadline uses the wall clock, not the looper's clock, because the background threads
        // run in real time.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Each step runs the main-looper tasks due within the next 50 ms of looper time, then
            // sleeps 20 ms of real time, so looper time advances faster than real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before giving up, so the caller can still see it.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return done.getAsBoolean();
    }

    /** every text shown on the screen, one per line, in layout order */
    public static String screenText(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // A hidden or gone view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so no blank lines appear.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    /** taps row `position` of a list on the screen (a route row), as a finger does */
    public static void tapRow(android.widget.ListView list, int position) {
        // Child indices count from the first visible row, so position is shifted by
        // getFirstVisiblePosition(); a row that is off screen gives null.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        pump(300);
    }

    /** taps the button `buttonId` inside row `position` of a list on the screen (the stop row buttons) */
    public static void tapInRow(android.widget.ListView list, int position, int buttonId) {
        list.setSelection(position); // scrolls the row into view
        pump(100);
        // The pump after setSelection lets the list lay out the scrolled rows before the child
        // index is computed.
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(buttonId).performClick();
        pump(300);
    }

    public void close() {
        if (controller != null) {
            FSDriverActivity activity = controller.get();
            // Clearing running and interrupting the thread ends its sleep, so the loop stops
            // before the backend goes away; ready=false also stops any pass that checks it first.
            if (activity.mDriver.sender != null) {
                activity.mDriver.sender.running = false;
                activity.mDriver.sender.receiveThread.interrupt();
            }
            activity.mDriver.ready = false;
        }
        backend.stop();
    }
}
