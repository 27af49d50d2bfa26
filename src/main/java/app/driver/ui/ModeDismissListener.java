/*
 * Dismiss listener that PermissionHelper attaches to its background-location rationale dialog with
 * mode 1. Both branches of the mode switch null the owner's dialog field, so the next
 * requestLocationPermissions call can build a fresh dialog.
 */
package app.driver.ui;

import android.content.DialogInterface;

public final class ModeDismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final PermissionHelper owner;

    public ModeDismissListener(PermissionHelper owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (this.mode) {
            case 0: {
                owner.dialog = null;
                break;
            }
            default: {
                owner.dialog = null;
                break;
            }
        }
    }
}
