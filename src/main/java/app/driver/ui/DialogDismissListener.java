/*
 * Resets the owner's dialog field to null when the watched dialog is dismissed. This lets
 * requestLocationPermissions create another rationale dialog.
 */
package app.driver.ui;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final PermissionHelper owner;

    public DialogDismissListener(PermissionHelper owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        owner.dialog = null;
    }
}
