/*
 * Dialog button handler that requests background location with code 3 when fine or coarse location
 * is already granted. Otherwise it opens the app's details page in system settings. The result of
 * the request reaches the activity passed to the constructor.
 */
package app.driver.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import androidx.core.app.ActivityCompat;


public final class BackgroundLocationRetryListener implements DialogInterface.OnClickListener {
    public final PermissionHelper owner;

    public BackgroundLocationRetryListener(PermissionHelper owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String[] permissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
        owner.getClass();
        // The foreground check decides the path. If either permission is held, the background
        // request runs and the method returns. If neither is held, the settings screen opens
        // instead.
        if (PermissionHelper.hasAnyPermission(activity, permissions)) {
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, 3);
            return;
        }
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Uri.fromParts with the "package" scheme and this activity's package name points the
        // settings screen at this app.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    public final Activity activity;
}
