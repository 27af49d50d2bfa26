/*
 * Route-status panel for the current route. Its dialog shows the check-in time, the end time or
 * now, and the running duration, and three buttons follow the check-in record. bind stores the
 * host and driver, shows the bars again, styles the third button as a dispatch call button and
 * attaches the click listeners. updateButtons picks which buttons show.
 */
package app.ui.routedialog;

import android.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import java.time.Duration;
import java.time.Instant;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import java.util.Date;

import app.driver.ui.DateFormatUtils;
import app.driver.ui.DispatchClickListener;

import ssd.android.FSDriver;
import ssd.android.R;

public final class StatusPanel extends BaseStatusPanel {
    @Override
    public void showDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this.host);

        // These are looked up only to pass to ActionClickListener if the deletion button is added.
        View firstButton = this.host.findViewById(this.firstViewId);
        View secondButton = this.host.findViewById(this.secondViewId);
        View thirdButton = this.host.findViewById(this.thirdViewId);

        String durationString = "";
        // While on route there is no end yet, so the duration runs until now.
        Date end = this.driver.checkInRecord.endTime() != null ? this.driver.checkInRecord.endTime() : new Date();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && this.driver.checkInRecord.startTime() != null) {
            // Without a check-in there is no duration. A start of 08:00 and end of 09:30 shows 1
            // hour and 30 minutes.
            Instant finished = Instant.ofEpochMilli(end.getTime());
            Instant started = Instant.ofEpochMilli(this.driver.checkInRecord.startTime().getTime());
            durationString = " (" + this.host.getString(R.string.duration)
                    + formatDuration(Duration.between(started, finished)) + ")";
        }

        String label = this.host.getResources().getString(R.string.route_status);
        // While on route the text states the check-in alone; once checked out, both times.
        int messageId = this.driver.checkInRecord.endTime() != null ? R.string.status_after_route : R.string.status_while_on_route;
        // Both message variants get the same start and end, and durationString is empty below API
        // 26 or without a check-in.
        String textContent = host.getString(messageId, this.driver.checkInRecord.startTime(), end, durationString);
        dialog.setMessage(textContent).setTitle(label).setNeutralButton(R.string.close, new NoOpClickListener());
        // Deletion is offered only for a check-in that started before today, and the call button
        // is passed as the one to dim.
        if (this.driver.checkInRecord.startTime() != null && !DateUtils.isToday(this.driver.checkInRecord.startTime().getTime())) {
            dialog.setNegativeButton(R.string.confirm_deletion_of_old_routes, new ActionClickListener(this, thirdButton, firstButton, secondButton, 0));
        }
        dialog.create().show();
    }

    @Override
    public void updateViews() {
        this.updateButtons(this.host.findViewById(this.firstViewId), this.host.findViewById(this.secondViewId), this.host.findViewById(this.thirdViewId));
    }

    public void bind(AppCompatActivity host, FSDriver driver) {
        this.host = host;
        this.driver = driver;
        showBars();
        View firstButton = this.host.findViewById(this.firstViewId);
        View secondButton = this.host.findViewById(this.secondViewId);
        View thirdButton = this.host.findViewById(this.thirdViewId);
        // Wiring needs all three buttons, and if any one is missing, none gets listeners.
        if(firstButton != null && secondButton != null && thirdButton != null) {
            firstButton.setEnabled(true);
            secondButton.setEnabled(true);
            thirdButton.setEnabled(true);
            // ActionClickListener restores this same 0.8f alpha, so the call button looks the same
            // after a deletion.
            thirdButton.setAlpha(0.8f);
            updateButtons(firstButton,  secondButton,  thirdButton);
            // Any Button, including the AppCompat and Material subclasses the inflater creates.
            if (thirdButton instanceof Button) {
                Button callButton = (Button)thirdButton;
                callButton.setText(host.getString(R.string.call_dispatch_btn));
                // The phone icon is added only on screens that are not large, placed left of the
                // text with 10 px padding and start alignment.
                if (!DateFormatUtils.isLargeScreen(host)) {
                    callButton.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(host.getResources(), R.drawable.ic_phone, null), null, null, null);
                    callButton.setCompoundDrawablePadding(10);
                    callButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                }
            }
            // Codes 1, 4 and 8 are passed with this panel, while HistoryPanel uses 3 and 7.
            firstButton.setOnClickListener(new DispatchClickListener(1,this));
            secondButton.setOnClickListener(new ButtonClickListener(4,this));
            thirdButton.setOnClickListener(new CancelClickListener(8,this));
        }
    }

    /**
     * The check-in record gives three states. An open route (start, no end) shows only the second
     * button, no start shows only the first, and a finished route shows only the third. For
     * example, a start of 08:00 with no end hides the first and third buttons.
     */
    public void updateButtons(View firstButton, View secondButton, View thirdButton) {
        if(firstButton == null || secondButton == null || thirdButton == null)
            return;
        if (this.driver.checkInRecord.startTime() != null && this.driver.checkInRecord.endTime() == null) {
            firstButton.setVisibility(View.GONE);
            secondButton.setVisibility(View.VISIBLE);
        } else if (this.driver.checkInRecord.startTime() == null || this.driver.checkInRecord.endTime() == null) {
            firstButton.setVisibility(View.VISIBLE);
            secondButton.setVisibility(View.GONE);
        } else {
            firstButton.setVisibility(View.GONE);
            secondButton.setVisibility(View.GONE);
            thirdButton.setVisibility(View.VISIBLE);
            // Returning here skips the last line, which would hide the third button again.
            return;
        }
        thirdButton.setVisibility(View.GONE);
    }
}
