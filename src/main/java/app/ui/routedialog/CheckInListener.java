package app.ui.routedialog;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Handler;
import android.view.View;

import ssd.android.FSDriver;
import ssd.android.delrute.BeskedTilFS;

import app.data.checkin.MessageToFs;
import app.data.payload.GpsReading;

/**
 * Sends a check-in message with the driver's current position snapshot, then records the same
 * timestamp in the check-in record.
 */
public final class CheckInListener implements DialogInterface.OnClickListener {
    public final HistoryPanel panel;
    public final View button;
    public final View otherButton;

    public CheckInListener(HistoryPanel panel, View button, View otherButton) {
        this.panel = panel;
        this.button = button;
        this.otherButton = otherButton;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FSDriver driver = panel.driver;
        Location location = driver.findLastLocation(driver.currentActivity);
        MessageToFs request = new MessageToFs(location != null ? new GpsReading(location) : null,
                BeskedTilFS.btfsCheckInd);
        driver.sender.sendUpdate(request);
        // Uses the message's own timestamp, so the check-in record and the sent message agree.
        panel.driver.checkInRecord.checkIn(request.timestamp);
        // Disabled and dimmed at once to block repeat taps. The posted runnable restores the panel
        // after 2000 ms.
        button.setEnabled(false);
        button.setAlpha(0.5f);
        (new Handler()).postDelayed(new PanelRestore(panel, button, 1f), 2000);
    }
}
