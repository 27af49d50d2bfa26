package app.driver.ui;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

/**
 * Runtime permission requests, through AndroidX.
 */
public final class ActivityUtil {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
