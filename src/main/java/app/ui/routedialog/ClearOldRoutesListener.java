/*
 * Dialog click handler that ignores which button was pressed. It clears old check-in records, then
 * dims the panel's third view for 2000 ms, after which PanelRestore brings it back to full alpha
 * and refreshes the panel.
 */
package app.ui.routedialog;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

public final class ClearOldRoutesListener implements DialogInterface.OnClickListener {
    public final HistoryPanel panel;

    public ClearOldRoutesListener(HistoryPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Looked up at click time from the host rather than captured when the dialog was built.
        View button = this.panel.host.findViewById(this.panel.thirdViewId);
        // clearOld runs on the click thread, before the button is dimmed.
        this.panel.driver.checkInRecord.clearOld();
        // Dimmed while old routes are cleared; the posted runnable gets the panel and button after
        // 2000 ms.
        button.setEnabled(false);
        button.setAlpha(0.5f);
        (new Handler()).postDelayed(new PanelRestore(this.panel, button, 1f), 2000);
    }
}
