/*
 * On dismiss, clears PermissionHelper.dialog, so the null check in requestLocationPermissions lets
 * a later call show a new rationale dialog.
 */
package app.driver.ui;

import android.content.DialogInterface;

public final class DialogCloseListener implements DialogInterface.OnDismissListener {
    public final PermissionHelper owner;

    public DialogCloseListener(PermissionHelper owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        this.owner.dialog = null;
    }
}
