/*
 * Handles the positive choice of a StatusPanel dialog, branching on the action code fixed at
 * construction. Code 0 clears old route entries, and any other code sends a check-in message with
 * the last known position and records its timestamp. Both branches then disable and dim the button
 * and post a PanelRestore two seconds later.
 */
package app.ui.routedialog;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Handler;
import android.view.View;

import ssd.android.FSDriver;
import ssd.android.delrute.BeskedTilFS;

import app.data.checkin.MessageToFs;
import app.data.payload.GpsReading;

public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final StatusPanel panel;
    public final View button;
    public final View secondButton;
    public final View thirdButton;

    public ActionClickListener(StatusPanel panel, View button, View secondButton, View thirdButton, int action) {
        this.action = action;
        this.panel = panel;
        this.button = button;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only 0 has its own branch, and every other value falls through to the check-in.
        switch (this.action) {
            case 0:
                this.panel.driver.checkInRecord.clearOld();
                this.button.setEnabled(false);
                this.button.setAlpha(0.5f);
                (new Handler()).postDelayed(new PanelRestore(this.panel, this.button, 0.8f), 2000);
                return;
            default:
                FSDriver driver = this.panel.driver;
                // Check-in path: the message is sent first, then the check-in record keeps its
                // timestamp.
                Location location = driver.findLastLocation(driver.currentActivity);
                // A null location still sends the check-in, just without a GpsReading.
                MessageToFs request = new MessageToFs(location != null ? new GpsReading(location) : null,
                        BeskedTilFS.btfsCheckInd);
                driver.sender.sendUpdate(request);
                this.panel.driver.checkInRecord.checkIn(request.timestamp);
                // Blocks repeat taps; the posted runnable restores the panel after 2000 ms.
                this.button.setEnabled(false);
                this.button.setAlpha(0.5f);
                (new Handler()).postDelayed(new PanelRestore(this.panel, this.button, 1f), 2000);
                return;
        }
    }
}
