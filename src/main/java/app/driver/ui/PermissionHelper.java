/*
 * Checks and requests the app's runtime permissions: foreground location, background location and,
 * when enabled, notifications. requestLocationPermissions gathers the missing permissions into one
 * list and asks for them in a single request with code 1. On Android 10 and later, background
 * location is considered only once fine or coarse location is held, and it goes through a
 * rationale dialog whenever the system asks for one. The dialog field keeps that dialog from being
 * shown twice and is cleared by its dismiss listener.
 */
package app.driver.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import ssd.android.FSDriver;
import ssd.android.R;

public final class PermissionHelper {
    /**
     * The rationale dialog on screen, or null. It is set in requestLocationPermissions and reset
     * by ModeDismissListener on dismiss.
     */
    public AlertDialog dialog;

    /**
     * Returns true at the first granted permission. An empty array gives false.
     */
    public static boolean hasAnyPermission(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (hasPermission(context, permission)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasPermission(Context context, String permission) {
        // Below Android 6 (API 23), permissions are granted at install time, so every permission
        // counts as held.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public final void requestLocationPermissions(final Activity activity, FSDriver driver) {
        ArrayList missingPermissions = new ArrayList();
        // Below Android 10, both foreground permissions are added every time, even if already
        // granted. Background location is not a separate permission before Android 10.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            missingPermissions.add("android.permission.ACCESS_FINE_LOCATION");
            missingPermissions.add("android.permission.ACCESS_COARSE_LOCATION");
        } else {
            // From Android 10 on, the foreground pair is added only when fine location is missing,
            // and coarse is added along with it.
            if (!hasPermission(activity, "android.permission.ACCESS_FINE_LOCATION")) {
                missingPermissions.add("android.permission.ACCESS_FINE_LOCATION");
                missingPermissions.add("android.permission.ACCESS_COARSE_LOCATION");
            }
            // Background location is handled only when it is missing and a foreground permission
            // is held. On a first run it therefore waits for a later call made after foreground is
            // granted.
            if (!hasPermission(activity, "android.permission.ACCESS_BACKGROUND_LOCATION") && hasAnyPermission(activity, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"})) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.ACCESS_BACKGROUND_LOCATION")) {
                    // The null check keeps repeated calls from stacking rationale dialogs.
                    if (this.dialog == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(activity.getString(R.string.bg_location_rationale_title));
                        builder.setMessage(activity.getString(R.string.bg_location_rationale_text));
                        String enableButtonText = activity.getString(R.string.bg_location_enable);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                String[] requiredLocationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
                                PermissionHelper.this.getClass();
                                // Foreground location is checked again at tap time. If it is held,
                                // background is requested alone with code 3; otherwise the app's
                                // settings page opens.
                                if (PermissionHelper.hasAnyPermission(activity, requiredLocationPermissions)) {
                                    ActivityCompat.requestPermissions(activity, new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, 3);
                                    return;
                                }
                                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                                activity.startActivity(intent);
                            }
                        };
                        builder.setPositiveButton(enableButtonText, clickListener);
                        // ModeDismissListener clears this.dialog on dismiss. Without it, the null
                        // check above would block every later rationale dialog.
                        builder.setOnDismissListener(new ModeDismissListener(this, 1));
                        this.dialog = builder.create();
                        this.dialog.show();
                    }
                } else {
                    // With no rationale due, background location joins the combined request below
                    // instead of going through the dialog.
                    missingPermissions.add("android.permission.ACCESS_BACKGROUND_LOCATION");
                }
            }
        }
        // Only on Android 13 and later, with useNotifications on and the permission not yet
        // granted, is notification permission added. driver is dereferenced only on this path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && driver.preferences.store.useNotifications.value.booleanValue() && !hasPermission(activity, "android.permission.POST_NOTIFICATIONS")) {
            missingPermissions.add("android.permission.POST_NOTIFICATIONS");
        }
        // Example: on Android 12 with fine location granted and a background rationale due, the
        // dialog is shown and the list stays empty, so no request is made here.
        if (missingPermissions.size() <= 0) {
            return;
        }
        // Everything gathered goes out in one request with code 1, the same code
        // LocationPermissionClickListener uses.
        ActivityCompat.requestPermissions(activity, (String[]) missingPermissions.toArray(new String[0]), 1);
    }
}
