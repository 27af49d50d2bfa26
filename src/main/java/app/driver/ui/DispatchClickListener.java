/*
 * Routes a click by an int fixed at construction. On the non-dismiss path it builds an AlertDialog
 * on the StatusPanel's host, and the dialog's positive button passes the panel and three of its
 * host's views to ActionClickListener with action 1. The neutral button uses NoOpClickListener,
 * and each click builds and shows a new dialog.
 */
package app.driver.ui;

import android.app.AlertDialog;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import java.util.Date;

import app.ui.routedialog.ActionClickListener;
import app.ui.routedialog.NoOpClickListener;
import app.ui.routedialog.StatusPanel;
import ssd.android.R;

/**
 * kind 0 closes a DialogFragment. Any other kind treats target as a StatusPanel and opens a
 * confirmation dialog. target must match kind, or the cast throws.
 */
public final class DispatchClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public DispatchClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                ((DialogFragment) target).dismiss();
                break;
            default:
                StatusPanel panel = (StatusPanel) target;
                panel.getClass();
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(panel.host);
                // The three views are looked up by the panel's stored ids at click time, so they
                // come from the host's current view tree.
                View dispatchButton1 = panel.host.findViewById(panel.firstViewId);
                View dispatchButton2 = panel.host.findViewById(panel.secondViewId);
                View dispatchButton3 = panel.host.findViewById(panel.thirdViewId);
                // The title formats the current Date into checkind_titel and then upper-cases the
                // first character, so a result starting with 'x' starts with 'X'. The formatted
                // string must be non-empty, or charAt(0) throws.
                String rawTitle = panel.host.getString(R.string.checkind_titel, new Date());
                rawTitle = Character.toUpperCase(rawTitle.charAt(0)) + rawTitle.substring(1);
                alertBuilder.setMessage(R.string.checkind_besked).setTitle(rawTitle).setPositiveButton(R.string.checkind_ok, new ActionClickListener(panel, dispatchButton1, dispatchButton2, dispatchButton3, 1)).setNeutralButton(R.string.checkind_annuller, new NoOpClickListener());
                AlertDialog dialog = alertBuilder.create();
                dialog.show();
                break;
        }
    }
}
