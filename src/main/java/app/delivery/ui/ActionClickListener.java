/*
 * Dispatches a click to one of five behaviours chosen by actionType, and casts target to the type
 * that the chosen branch expects. Type 0 hands a stop-row tap to StopListAdapter.onClick. Type 1
 * empties the application's change history and the adapter of the history screen. Type 2 reopens
 * FSDriverActivity for a tapped history entry. Type 3 shows a check-in dialog, and any other value
 * shows a check-out dialog. Both dialog branches only build and show the dialog: what happens on
 * confirmation is left to the listener given to the positive button, and the neutral button gets a
 * NoOpClickListener.
 */
package app.delivery.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import app.data.checkin.MessageToFs;
import app.data.payload.GpsReading;
import app.ui.routedialog.CheckInListener;
import app.ui.routedialog.ConfirmActionListener;
import app.ui.routedialog.HistoryPanel;
import app.ui.routedialog.NoOpClickListener;
import app.ui.routedialog.StatusPanel;
import ssd.android.FSDriver;
import ssd.android.FSDriverActivity;
import ssd.android.R;
import ssd.android.delrute.AendringsBesked;
import ssd.android.delrute.BeskedTilFS;
import ssd.android.historik.HistorikActivity;
import ssd.android.historik.HistorikAdapter;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Selects the onClick branch; any value other than 0 to 3 falls through to the check-out
     * branch.
     */
    public final int actionType;
    /**
     * Must be the type that the chosen branch casts to (StopListAdapter, HistorikActivity,
     * HistorikAdapter, HistoryPanel or StatusPanel), otherwise the click throws
     * ClassCastException.
     */
    public final Object target;

    public ActionClickListener(int actionType, Object target) {
        this.actionType = actionType;
        this.target = target;
    }

    @Override
    public void onClick(View source) {
        switch (actionType) {
            case 0:
                StopListAdapter.onClick(source, (StopListAdapter)target);
                break;
            case 1: {
                HistorikActivity historikActivity = (HistorikActivity)target;
                FSDriver application = (FSDriver)historikActivity.getApplicationContext();
                // The stored entries are cleared and then saved so that the empty history
                // persists; the adapter is cleared on its own because it keeps its own list of
                // rows.
                application.changeHistory.entries.clear();
                application.changeHistory.saveHistory();
                historikActivity.adapter.clear();
                break;
            }
            case 2: {
                ArrayAdapter adapter = (HistorikAdapter)target;
                // getPositionForView returns -1 when the view is not a visible row of that
                // ListView, and the guard below then avoids calling getItem(-1).
                int position = ((ListView)source.getParent()).getPositionForView(source);
                AendringsBesked aendringsBesked = position == -1 ? null : (AendringsBesked)adapter.getItem(position);
                if (position != -1 && aendringsBesked != null) {
                    Intent notificationIntent = new Intent(adapter.getContext(), FSDriverActivity.class);
                    notificationIntent.putExtra("ssd.android.FSDriver.NOTIFICATION_DELRUTEID", aendringsBesked.getDelRuteId());
                    notificationIntent.putExtra("ssd.android.FSDriver.NOTIFICATION_BEFORDRINGSID", aendringsBesked.getBefordringsId());
                    // NEW_TASK lets the start succeed from the adapter's context even when that
                    // context is not an Activity, and CLEAR_TOP reuses an existing
                    // FSDriverActivity by finishing the activities above it.
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    adapter.getContext().startActivity(notificationIntent);
                }
                break;
            }
            case 3: {
                HistoryPanel panel = (HistoryPanel)target;

                AlertDialog.Builder checkInDialog = new AlertDialog.Builder(panel.host);
                View firstView = panel.host.findViewById(panel.firstViewId);
                View secondView = panel.host.findViewById(panel.secondViewId);
                String title = panel.host.getString(R.string.checkind_titel, new Date());
                // Only the first character is upper-cased: a formatted title starting with "c" is
                // shown starting with "C". charAt(0) throws if the formatted title is empty.
                String capitalizedTitle = Character.toUpperCase(title.charAt(0)) + title.substring(1);
                // startTime() is null until a check-in has been recorded, so a first check-in
                // shows one message and a repeated check-in shows the other.
                checkInDialog.setMessage(panel.driver.checkInRecord.startTime() == null ? R.string.checkind_besked : R.string.checkind_besked_igen)
                        .setTitle(capitalizedTitle)
                        .setPositiveButton(R.string.checkind_ok, new CheckInListener(panel, firstView, secondView))
                        .setNeutralButton(R.string.checkind_annuller, new NoOpClickListener());
                checkInDialog.create().show();
                break;
            }
            default: {
                StatusPanel panel = (StatusPanel)target;
                View firstView = panel.host.findViewById(panel.firstViewId);
                View secondView = panel.host.findViewById(panel.secondViewId);
                View thirdView = panel.host.findViewById(panel.thirdViewId);
                FSDriver driver = panel.driver;
                // This branch needs a recorded check-in time, because both the elapsed-time text
                // and the dialog message read startTime().
                BeskedTilFS checkOut = BeskedTilFS.btfsCheckUd;
                // The last location may be null, in which case the message carries no GPS reading.
                Location lastLocation = driver.findLastLocation(driver.currentActivity);
                GpsReading reading = lastLocation != null ? new GpsReading(lastLocation) : null;
                // The message is built before the dialog. Its timestamp therefore serves as the
                // check-out moment for the elapsed-time text, and the same object is later handed
                // to ConfirmActionListener.
                MessageToFs message = new MessageToFs(reading, checkOut);

                AlertDialog.Builder checkOutDialog = new AlertDialog.Builder(panel.host);
                String elapsed = "";
                // java.time needs API level 26; on older devices elapsed stays empty and the
                // message shows no duration.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Instant sentAt = Instant.ofEpochMilli(message.timestamp.getTime());
                    // Example: a check-in at 08:00 and a message stamped 10:30 give a Duration of
                    // 2 h 30 min. panel.formatDuration turns that into text, which is placed after
                    // the checkud_varighed label inside parentheses.
                    Duration duration = Duration.between(Instant.ofEpochMilli(panel.driver.checkInRecord.startTime().getTime()), sentAt);
                    elapsed = " (" + panel.host.getString(R.string.checkud_varighed) + panel.formatDuration(duration) + ")";
                }
                String title = panel.host.getString(R.string.checkud_titel, new Date());
                // The start time and elapsed are passed as format arguments, so the resource
                // string decides how both appear.
                checkOutDialog.setMessage(panel.host.getString(R.string.checkud_besked, panel.driver.checkInRecord.startTime(), elapsed))
                        .setTitle(title)
                        .setPositiveButton(R.string.checkud_ok, new ConfirmActionListener(panel, message, secondView, firstView, thirdView))
                        .setNeutralButton(R.string.checkud_annuller, new NoOpClickListener());
                checkOutDialog.create().show();
                break;
            }
        }
    }
}
