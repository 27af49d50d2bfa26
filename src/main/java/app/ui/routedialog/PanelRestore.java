/*
 * Runnable that enables a view, sets it to a given alpha and then asks the panel to redraw.
 * ClearOldRoutesListener posts it with alpha 1.
 */
package app.ui.routedialog;

import android.view.View;

/**
 * Posted 2 s after a panel action: enables the dimmed button again and shows the buttons that fit
 * the new check-in state.
 */
public final class PanelRestore implements Runnable {
    public final BaseStatusPanel panel;
    public final View dimmed;
    public final float alpha;

    public PanelRestore(BaseStatusPanel panel, View dimmed, float alpha) {
        this.panel = panel;
        this.dimmed = dimmed;
        this.alpha = alpha;
    }

    @Override
    public void run() {
        dimmed.setEnabled(true);
        dimmed.setAlpha(alpha);
        panel.updateViews();
    }
}
