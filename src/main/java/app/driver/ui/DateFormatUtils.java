/*
 * Static UI helpers: formatDate lazily builds and caches one shared date format from a string
 * resource, and isLargeScreen reports the device's screen size class.
 */
package app.driver.ui;

import android.content.Context;
import android.content.res.Configuration;

import java.text.SimpleDateFormat;
import java.util.Date;

import ssd.android.R;

public final class DateFormatUtils {
    /**
     * Cached SimpleDateFormat-instance for the date part.
     */
    public static SimpleDateFormat dateFormat;

    public static SimpleDateFormat timeFormat;

    public static SimpleDateFormat weekdayFormat;

    /**
     * Formats a date with the cached date format.
     */
    public static String formatDate(Context context, Date d) {
        // Built once from the first caller's context; later calls reuse it regardless of which
        // context they pass.
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat(context.getString(R.string._dato_format));
        }
        return dateFormat.format(d);
    }

    public static boolean isLargeScreen(Context context) {
        // Masking keeps only the size bits, so large and xlarge give true and small or normal give
        // false.
        final int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
