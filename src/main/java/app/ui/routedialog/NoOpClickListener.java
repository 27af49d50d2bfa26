/*
 * Button listener that does nothing, and the dialog still dismisses on click.
 */
package app.ui.routedialog;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {}
}
