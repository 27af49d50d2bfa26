/*
 * Holds one untyped target and switches on kind at click time, so a mismatched target fails with
 * ClassCastException only when clicked. Kind 7 and the default both build a MessageToFs from the
 * last known location, or with a null reading when none is known. Kind 7 hands its message to the
 * confirm listener of a dialog; the default sends its message at once.
 */
package app.ui.routedialog;

import android.app.AlertDialog;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import app.data.checkin.MessageToFs;
import app.data.payload.GpsReading;
import app.delivery.ui.FlushTask;
import app.delivery.ui.StopListAdapter;
import ssd.android.FSDriver;
import ssd.android.R;
import ssd.android.delrute.BeskedTilFS;

/**
 * Dispatches a click by kind; target must be of the type that kind casts to. 4 closes a dialog, 5
 * closes a snackbar, 6 selects a stop row and shows its details, 7 opens the check-out dialog of
 * the compact panel, 8 asks dispatch to call the driver.
 */
public final class CancelClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public CancelClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 4:
                ((DialogFragment) target).dismiss();
                break;
            case 5:
                ((Snackbar) target).dismiss();
                break;
            case 6: {
                StopListAdapter adapter = (StopListAdapter) target;
                // The button sits three levels below the ListView, as for the details button.
                int position = ((ListView) view.getParent().getParent().getParent()).getPositionForView(view);
                // getPositionForView returns -1 when the view is not in the list, and the click is
                // then ignored.
                if (position != -1) {
                    // Item and position are set together, before the details load and the view
                    // refreshes.
                    adapter.selectedStop = adapter.getItem(position);
                    adapter.selectedPosition = position;
                    adapter.loadStopDetails(adapter.activity.webView);
                    adapter.activity.refreshView();
                }
                break;
            }
            case 7: {
                HistoryPanel panel = (HistoryPanel) target;
                View firstView = panel.host.findViewById(panel.firstViewId);
                View secondView = panel.host.findViewById(panel.secondViewId);
                FSDriver driver = panel.driver;
                // A null location still produces a message, with no GPS reading attached.
                Location location = driver.findLastLocation(driver.currentActivity);
                // The message is built before the dialog opens, so its timestamp ends the interval.
                MessageToFs message = new MessageToFs(location != null ? new GpsReading(location) : null, BeskedTilFS.btfsCheckUd);

                AlertDialog.Builder checkOutDialog = new AlertDialog.Builder(panel.host);
                // Stays empty below API 26 or when there is no start time, so the text then shows
                // no duration.
                String elapsed = "";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && driver.checkInRecord.startTime() != null) {
                    Instant sentAt = Instant.ofEpochMilli(message.timestamp.getTime());
                    // Measured from check-in start to the message timestamp: a check-in at
                    // 10:00:00 and a message at 10:45:30 give 45 minutes 30 seconds, which
                    // formatDuration then renders.
                    Duration duration = Duration.between(Instant.ofEpochMilli(driver.checkInRecord.startTime().getTime()), sentAt);
                    elapsed = " (" + panel.host.getString(R.string.checkud_varighed) + panel.formatDuration(duration) + ")";
                }
                // The title uses the time when the dialog is built, taken after the message
                // timestamp.
                String title = panel.host.getString(R.string.checkud_titel, new Date());
                checkOutDialog.setMessage(panel.host.getString(R.string.checkud_besked, driver.checkInRecord.startTime(), elapsed))
                        .setTitle(title)
                        .setPositiveButton(R.string.checkud_ok, new ConfirmClickListener(panel, message, secondView, firstView))
                        .setNeutralButton(R.string.checkud_annuller, new NoOpClickListener());
                checkOutDialog.create().show();
                break;
            }
            // Every kind other than 4 to 7 ends here, not only 8.
            default: {
                StatusPanel panel = (StatusPanel) target;
                FSDriver driver = panel.driver;
                Location location = driver.findLastLocation(driver.currentActivity);
                MessageToFs message = new MessageToFs(location != null ? new GpsReading(location) : null, BeskedTilFS.btfsRingTilChauffoer);
                driver.sender.sendUpdate(message);
                // Like the call-me button: dimmed for 20 s so repeated taps send no more requests.
                view.setEnabled(false);
                view.setAlpha(0.5f);
                // new Handler() binds to the looper of the clicking thread. FlushTask kind 8 then
                // undoes both the disable and the dimming.
                new Handler().postDelayed(new FlushTask(8, view), 20000L);
                break;
            }
        }
    }
}
