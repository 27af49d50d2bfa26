/*
 * Dialog button handler that asks for background location only when fine or coarse location is
 * already held, and otherwise opens this app's page in the system settings. The runtime request
 * uses request code 3, and its result is delivered to the activity given at construction.
 */
package app.driver.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import androidx.core.app.ActivityCompat;


public final class BackgroundLocationClickListener implements DialogInterface.OnClickListener {
    public final PermissionHelper owner;

    public BackgroundLocationClickListener(PermissionHelper owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String[] permissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
        owner.getClass();
        // Holding either foreground permission leads to the background request. Holding neither
        // skips the request and leads to the settings screen, where the driver can grant location
        // by hand.
        if (PermissionHelper.hasAnyPermission(activity, permissions)) {
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, 3);
            return;
        }
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The package-scheme URI built from the activity's own package name makes the settings
        // intent land on this app's details page.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    public final Activity activity;
}
