/*
 * Tests change messages end to end, with the app logged in to an FsBackend serving a temporary
 * copy of the route file. Each test edits that copy so the backend reports a change. It then pumps
 * the main looper until the app shows a snackbar, posts a notification, stores history or starts
 * the history screen. Robolectric only records started activities, so the tests take each intent
 * from that record and deliver it by hand. The receive interval is a shared static, so it is
 * shortened to 200 ms for each test and restored afterwards.
 */
package ssd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

import ssd.android.delrute.AendringsBesked;
import ssd.android.delrute.AendringsType;
import ssd.android.historik.HistorikActivity;

/** Change messages (snackbar, notification, sound), history screen, notification tap. */
@RunWith(RobolectricTestRunner.class)
public class ChangeMessagesTest {
    /**
     * Appended to the data file, this adds route 103 with a single stop at 18:00, which the tests
     * expect as exactly one new-route message.
     */
    private static final String NEW_ROUTE = "\nroute DelruteId=103 | DelruteOverskrift=Aften\n"
            + "stop BefordringsId=7001 | Tidspunkt=18:00 | Navn=Ny Person | Latitude=55.1 | Longitude=12.1\n";

    private final Context context = RuntimeEnvironment.getApplication();
    private Path data;
    private AppHarness app;
    private FSDriverActivity main;

    @Before
    public void setUp() throws Exception {
        // Each test works on its own copy, so editing it leaves the shared route file unchanged.
        data = Files.createTempFile("routes", ".txt");
        Files.copy(Paths.get("stubs/backend/routes.txt"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Set before the app starts, so the receive thread polls every 200 ms from its first pass.
        ReceiveLoop.intervalMillis = 200;
        app = new AppHarness(data);
    }

    @After
    public void tearDown() throws Exception {
        app.close();
        // Restores the default, because the static would otherwise carry over into later tests.
        ReceiveLoop.intervalMillis = 10000L;
        Files.deleteIfExists(data);
    }

    /** logs in with snackbar, notifications and sound set as given; waits until the first routes' changes are shown */
    private void start(boolean on) {
        // Written before login, so the app reads these flags when it loads its settings.
        context.getSharedPreferences("ssd.android.FSDriver.main.prefs", 0).edit().putBoolean("brugToast", on)
                .putBoolean("brugNotifikationer", on).putBoolean("brugLyd", on).commit();
        main = app.startLoggedIn();
        // The copied file holds two routes, so two new-route entries in history and nothing
        // pending mean the first receive is fully handled.
        assertTrue(AppHarness.pumpUntil(() -> main.mDriver.pendingChanges.isEmpty() && main.mDriver.changeHistory.entries
                .stream().filter(e -> e.getAendringsType() == AendringsType.NyDelRute).count() == 2, 20_000));
        // The first routes' notifications are removed, so later lookups see only the change under
        // test.
        notifications().cancelAll();
    }

    private void dispatch(String text) throws Exception {
        // Overwrites the whole file; callers pass the old text together with their change.
        Files.writeString(data, text);
    }

    private NotificationManager notifications() {
        return context.getSystemService(NotificationManager.class);
    }

    private Notification notification(String title) {
        // Returns the first posted notification with this title, or null.
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        return null;
    }

    /** the next activity started from the given one for the given screen (permission requests are skipped) */
    private static Intent started(Activity from, Class<?> screen) {
        Intent intent;
        // Intents are drained until one targets the screen; the skipped ones are consumed and
        // cannot be read again.
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** the main screen as Android brings it to the front with an intent for it (singleTop) */
    private void deliver(Intent intent) {
        assertEquals(FSDriverActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing first and resuming afterwards matches how an activity already on top receives
        // onNewIntent.
        app.controller.pause().newIntent(intent).resume();
        AppHarness.pump(200);
    }

    /** the highlighted rows (selection foreground) of a list, by their first texts */
    private static String highlighted(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row counts as highlighted when it has any foreground drawable.
            if (row.getForeground() != null) {
                sb.append(AppHarness.screenText(row).replace('\n', ' ')).append('|');
            }
        }
        return sb.toString();
    }

    @Test
    public void newRouteShowsSnackbarAndNotificationAndGotItOpensThatRoute() throws Exception {
        start(true);
        // The file keeps its routes and gains route 103, so the only change is one new route.
        dispatch(Files.readString(data) + NEW_ROUTE);
        View screen = main.getWindow().getDecorView();
        assertTrue(AppHarness.pumpUntil(
                () -> AppHarness.screenText(screen).contains("Ny delrute modtaget: 18:00, Aften"), 20_000));
        TextView gotIt = screen.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(main.getString(R.string.txt_Gotit), gotIt.getText().toString());

        Notification n = notification("Ny delrute");
        assertNotNull(n);
        assertEquals("Ny delrute modtaget: 18:00, Aften", n.extras.getString(Notification.EXTRA_TEXT));
        // An ordinary change goes to the default channel, while the alarm channel exists with high
        // importance.
        assertEquals("fsdriver_default", n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                notifications().getNotificationChannel("fsdriver_alarm").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT,
                notifications().getNotificationChannel("fsdriver_default").getImportance());
        // The stored history is JSON containing the new route's id.
        assertTrue("the change is stored in the history", context.getSharedPreferences(
                "ssd.android.FSDriver.main.historik", 0).getString("historik", "").contains("\"delRuteId\":103"));

        // The action button starts the main screen; once delivered, only the new route's row must
        // be highlighted.
        gotIt.performClick();
        deliver(started(main, FSDriverActivity.class));
        assertEquals("18:00 18:00 Aften 0/1 |", highlighted(main.rutelister));
    }

    @Test
    public void importantChangeWhileAwayUsesAlarmChannelAndItsTapOpensRouteAndStop() throws Exception {
        start(true);
        // With the main screen paused, the change arrives while the app is away.
        app.controller.pause();
        // the history keeps its times to the second: the change comes a second after the first routes
        Thread.sleep(1000);
        // the 14:30 pickup moves to 00:05: a change within the next hour is important
        dispatch(Files.readString(data).replace("BefordringsId=5011 | StopType=bstOp | Tidspunkt=14:30",
                "BefordringsId=5011 | StopType=bstOp | Tidspunkt=00:05"));
        assertTrue(AppHarness.pumpUntil(() -> notification("Ny tid") != null, 20_000));
        Notification n = notification("Ny tid");
        // The important change is posted on the alarm channel, not the default one.
        assertEquals("fsdriver_alarm", n.getChannelId());

        // The notification's saved intent is delivered just as a tap would deliver it.
        deliver(shadowOf(n.contentIntent).getSavedIntent());
        assertTrue(highlighted(main.rutelister).contains("Eftermiddag Valby"));
        int row = 0;
        // Finds the screen row of the afternoon route, assuming it is among the visible children.
        while (!AppHarness.screenText(main.rutelister.getChildAt(row)).contains("Eftermiddag")) {
            row++;
        }
        // Selecting that route fills the stop list, where only the moved pickup's stop may be
        // highlighted.
        main.rutelister.performItemClick(main.rutelister.getChildAt(row), row, row);
        AppHarness.pump(200);
        assertTrue(highlighted(main.beskedliste).contains("Mogens"));
        assertFalse(highlighted(main.beskedliste).contains("Poul"));

        // the history screen gets its list inside the Intent, through a Parcel: the change keeps its type and importance
        shadowOf(main).clickMenuItem(R.id.action_History);
        // Writing and reading the intent through a Parcel checks that the history list survives
        // marshalling, not just an in-process reference.
        Parcel parcel = Parcel.obtain();
        started(main, HistorikActivity.class).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        HistorikActivity history = Robolectric.buildActivity(HistorikActivity.class,
                Intent.CREATOR.createFromParcel(parcel)).setup().get();
        // Item 0 is the newest entry, because the history is shown newest first.
        AendringsBesked newest = history.adapter.getItem(0);
        assertEquals(AendringsType.NyTidPaaBefordring, newest.getAendringsType());
        assertTrue("important", newest.isVigtig());
    }

    @Test
    public void historyScreenListsChangesWhileOpenOpensTheRouteAndClears() throws Exception {
        start(true);
        shadowOf(main).clickMenuItem(R.id.action_History);
        Intent historyIntent = started(main, HistorikActivity.class);
        ActivityController<HistorikActivity> history =
                Robolectric.buildActivity(HistorikActivity.class, historyIntent).setup();
        // Two entries: the new-route messages from the first routes.
        assertEquals(2, history.get().adapter.getCount());

        dispatch(Files.readString(data) + NEW_ROUTE);
        Intent[] live = new Intent[1];
        // The app starts the history screen again when a change arrives; the array lets the lambda
        // hand that intent out.
        assertTrue(AppHarness.pumpUntil(() -> (live[0] = started(main, HistorikActivity.class)) != null, 20_000));
        // After this delivery the open screen must show three entries, with route 103 first.
        history.newIntent(live[0]);
        assertEquals("the open screen shows the new change on top", 3, history.get().adapter.getCount());
        assertEquals(103, history.get().adapter.getItem(0).getDelRuteId());
        // a history screen started without a list shows the one a later intent brings
        ActivityController<HistorikActivity> bare =
                Robolectric.buildActivity(HistorikActivity.class, new Intent(context, HistorikActivity.class)).setup();
        bare.newIntent(live[0]);
        assertEquals(3, bare.get().adapter.getCount());

        ListView rows = history.get().findViewById(R.id.lv_historik);
        // Robolectric does not lay out the list by itself; populateItems creates the rows so that
        // getChildAt works.
        shadowOf(rows).populateItems();
        // a row on its way out of the list (its removal still animating) opens nothing
        View leaving = rows.getChildAt(1);
        // startViewTransition keeps the row drawable while removeViewInLayout detaches it from the
        // list, so its click must start nothing.
        rows.startViewTransition(leaving);
        rows.removeViewInLayout(leaving);
        leaving.performClick();
        assertNull(started(history.get(), FSDriverActivity.class));
        // The first row is the newest entry, route 103.
        rows.getChildAt(0).performClick();
        deliver(started(history.get(), FSDriverActivity.class));
        assertEquals("18:00 18:00 Aften 0/1 |", highlighted(main.rutelister));

        // The close button must empty the shown list, the driver's history and the stored JSON
        // alike.
        history.get().findViewById(R.id.idButtonLukkeHistorik).performClick();
        assertEquals(0, history.get().adapter.getCount());
        assertTrue(main.mDriver.changeHistory.entries.isEmpty());
        assertEquals("[]", context.getSharedPreferences("ssd.android.FSDriver.main.historik", 0)
                .getString("historik", ""));
    }

    @Test
    public void settingsOffShowNoSnackbarAndNoNotificationButKeepHistory() throws Exception {
        start(false);
        dispatch(Files.readString(data) + NEW_ROUTE);
        // History still grows to three entries with all three settings off.
        assertTrue(AppHarness.pumpUntil(() -> main.mDriver.changeHistory.entries.size() == 3, 20_000));
        // An extra pump gives a late snackbar or notification time to appear.
        AppHarness.pump(200);
        assertNull(main.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void historyKeepsOnlyTodaysChangesNewestFirst() {
        Gson gson = new Gson();
        JsonArray stored = new JsonArray();
        long now = System.currentTimeMillis();
        // One stored change from a day ago and two from the last few seconds; only today's two
        // should load.
        long[] times = {now - 86_400_000L, now - 2_000L, now - 1_000L};
        for (int i = 0; i < times.length; i++) {
            JsonElement e = gson.toJsonTree(new AendringsBesked("Ny tid", "besked " + i, 101, 5001, AendringsType.NyTidPaaBefordring));
            // The JSON time field is replaced, so each entry carries the time chosen for it.
            e.getAsJsonObject().add("tidspunkt", gson.toJsonTree(new Date(times[i])));
            stored.add(e);
        }
        context.getSharedPreferences("ssd.android.FSDriver.main.historik", 0).edit()
                .putString("historik", stored.toString()).commit();
        // Login adds its two new-route entries to the two stored ones that are kept.
        start(false);

        shadowOf(main).clickMenuItem(R.id.action_History);
        HistorikActivity history = Robolectric.buildActivity(HistorikActivity.class,
                started(main, HistorikActivity.class)).setup().get();
        // Count 4: the two login entries are newest and take positions 0 and 1, then besked 2 (1 s
        // old) comes before besked 1 (2 s old).
        assertEquals("yesterday's change is dropped", 4, history.adapter.getCount());
        assertEquals("besked 2", history.adapter.getItem(2).getBesked());
        assertEquals("besked 1", history.adapter.getItem(3).getBesked());
    }
}
