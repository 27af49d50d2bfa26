/*
 * Route-history panel that shows a dialog summing each completed check-in entry. Two buttons are
 * toggled by whether a route is open. bind wires the host and driver and hides the third button,
 * and updateButtons reruns the toggle from the current check-in record.
 */
package app.ui.routedialog;

import android.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.View;

import java.time.Duration;
import java.time.Instant;

import androidx.appcompat.app.AppCompatActivity;
import ssd.android.delrute.CheckInRecord;

import ssd.android.FSDriver;
import ssd.android.R;

public final class HistoryPanel extends BaseStatusPanel {
    @Override
    public void showDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this.host);

        // count and routeLines stay empty below API 26, so older devices report zero stops and no
        // list.
        int count = 0;
        String stopString = "";
        String durationString = "";

        StringBuilder routeLines = new StringBuilder();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Duration totalDuration = null;
            for (CheckInRecord.Entry entry : this.driver.checkInRecord.entries()) {
                // Entries lacking a start or an end, such as an open route, are neither counted
                // nor summed.
                if (entry.start != null && entry.end != null) {
                    count++;
                    Instant finished = Instant.ofEpochMilli(entry.end.getTime());
                    Instant started = Instant.ofEpochMilli(entry.start.getTime());
                    // Null means nothing is summed yet, so the first completed entry starts the
                    // total, and with none durationString stays empty. For example, entries of 30
                    // and 45 minutes give a total of 1 hour 15 minutes.
                    if (totalDuration == null) {
                        totalDuration = Duration.between(started, finished);
                    } else {
                        totalDuration = totalDuration.plus(Duration.between(started, finished));
                    }
                    routeLines.append('\n').append(this.host.getString(
                            R.string.route_started_and_finished,
                            entry.start,
                            entry.end,
                            " (" + this.host.getString(R.string.duration)
                                    + formatDuration(Duration.between(started, finished)) + ")"
                    ));
                }
            }
            if (totalDuration != null) {
                durationString = " (" + this.host.getString(R.string.duration)
                        + formatDuration(totalDuration) + ").";
            }
        }
        // Zero uses the plural string, as any count other than one does.
        if (count == 1) {
            stopString = host.getString(R.string.one_stop);
        } else {
            stopString = host.getString(R.string.stops);
        }
        String textContent = host.getString(R.string.status_after_checking_out, count,
                stopString, durationString, routeLines.toString());

        dialog.setMessage(textContent).setTitle(this.host.getResources().getString(R.string.route_history)).setNeutralButton(R.string.close, new NoOpClickListener());
        // Deletion is offered only when the record's start lies before today.
        if (this.driver.checkInRecord.startTime() != null && !DateUtils.isToday(this.driver.checkInRecord.startTime().getTime())) {
            dialog.setNegativeButton(R.string.confirm_deletion_of_old_routes, new ClearOldRoutesListener(this));
        }

        dialog.create().show();
    }

    @Override
    public void updateViews() {
        updateButtons(this.host.findViewById(this.firstViewId), this.host.findViewById(this.secondViewId));
    }

    /**
     * Must run before showDialog or updateViews, which both read host and driver.
     */
    public void bind(AppCompatActivity host, FSDriver driver) {
        this.host = host;
        this.driver = driver;
        showBars();
        View thirdButton = this.host.findViewById(this.thirdViewId);
        if(thirdButton != null)
            thirdButton.setVisibility(View.GONE);
        View firstButton = this.host.findViewById(this.firstViewId);
        View secondButton = this.host.findViewById(this.secondViewId);
        // If either button is missing, neither is wired, and no error is raised.
        if(firstButton != null && secondButton != null) {
            firstButton.setEnabled(true);
            secondButton.setEnabled(true);
            updateButtons(firstButton, secondButton);
            firstButton.setOnClickListener(new ButtonClickListener(3,this));
            secondButton.setOnClickListener(new CancelClickListener(7,this));
        }
    }

    public void updateButtons(View firstButton, View secondButton) {
        if(firstButton == null || secondButton == null)
            return;
        // An open route (started, not ended) shows the second button, while no start or a finished
        // route shows the first.
        if (this.driver.checkInRecord.startTime() != null && this.driver.checkInRecord.endTime() == null) {
            firstButton.setVisibility(View.GONE);
            secondButton.setVisibility(View.VISIBLE);
        } else {
            firstButton.setVisibility(View.VISIBLE);
            secondButton.setVisibility(View.GONE);
        }
    }
}
