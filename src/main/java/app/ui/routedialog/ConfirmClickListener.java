/*
 * Check-out confirmation for HistoryPanel. It records the check-out under the prepared message's
 * timestamp and sends that message. It then disables and dims the button for two seconds, until
 * PanelRestore runs with alpha 1.
 */
package app.ui.routedialog;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

import app.data.checkin.MessageToFs;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final HistoryPanel panel;
    public final MessageToFs request;
    public final View button;
    public final View otherButton;

    public ConfirmClickListener(HistoryPanel panel,
                                MessageToFs request,
                                View button,
                                View otherButton) {
        this.panel = panel;
        this.request = request;
        this.button = button;
        this.otherButton = otherButton;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both calls use the same message, so the recorded end time equals the sent timestamp.
        panel.driver.checkInRecord.checkOut(request.timestamp);
        panel.driver.sender.sendUpdate(request);
        button.setEnabled(false);
        button.setAlpha(0.5f);
        (new Handler()).postDelayed(new PanelRestore(panel, button, 1f), 2000);
    }
}
