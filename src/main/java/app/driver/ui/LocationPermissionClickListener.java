/*
 * Dialog button handler for fine location. When the system reports that a rationale should be
 * shown, it requests the permission again with request code 1. Otherwise it opens the app's
 * details page in system settings.
 */
package app.driver.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import androidx.core.app.ActivityCompat;


public final class LocationPermissionClickListener implements DialogInterface.OnClickListener {
    public LocationPermissionClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // shouldShowRequestPermissionRationale is false once the user has chosen not to be asked
        // again, and in that state a new request shows nothing. That case therefore falls through
        // to the settings screen, where location can still be granted.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.ACCESS_FINE_LOCATION")) {
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
            return;
        }
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    public final Activity activity;
}
