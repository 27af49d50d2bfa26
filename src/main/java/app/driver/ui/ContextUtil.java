package app.driver.ui;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Permission checks and colours, through AndroidX.
 */
public final class ContextUtil {
    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
