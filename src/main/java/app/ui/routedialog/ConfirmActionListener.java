package app.ui.routedialog;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

import app.data.checkin.MessageToFs;

public final class ConfirmActionListener implements DialogInterface.OnClickListener {
    public final StatusPanel panel;
    public final MessageToFs request;
    public final View button;
    public final View otherButton;
    public final View thirdButton;

    public ConfirmActionListener(StatusPanel panel,
                                 MessageToFs request,
                                 View button,
                                 View otherButton,
                                 View thirdButton) {
        this.panel = panel;
        this.request = request;
        this.button = button;
        this.otherButton = otherButton;
        this.thirdButton = thirdButton;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Recorded before sending, using the message's timestamp so the check-in record and the message
        // agree.
        this.panel.driver.checkInRecord.checkOut(this.request.timestamp);
        this.panel.driver.sender.sendUpdate(this.request);
        // Blocks repeat taps; the posted runnable restores the panel after 2000 ms.
        this.button.setEnabled(false);
        this.button.setAlpha(0.5f);
        (new Handler()).postDelayed(new PanelRestore(this.panel, this.button, 1f), 2000);
    }
}
