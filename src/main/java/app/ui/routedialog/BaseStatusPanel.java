/*
 * Shared base of the route status panels. It holds the host activity and the driver that a
 * subclass's bind sets, and the three button ids both panels use. It also has helpers to show the
 * bars again and to render a Duration as localized text.
 */
package app.ui.routedialog;

import android.view.View;

import java.time.Duration;

import androidx.appcompat.app.AppCompatActivity;

import ssd.android.FSDriver;
import ssd.android.R;

public abstract class BaseStatusPanel {

    public final int firstViewId  = R.id.first_button;
    public final int secondViewId = R.id.second_button;
    public final int thirdViewId  = R.id.third_button;

    /**
     * Null until a subclass's bind assigns it, and showBars, formatDuration and the subclass
     * dialogs all dereference it.
     */
    public AppCompatActivity host;
    public FSDriver driver;

    abstract public void showDialog();
    abstract public void updateViews();

    /**
     * Shows the panel's bars. refreshView hides them while the panel is switched off, so a panel
     * switched on later (by the settings or the server's configuration) must show them again.
     */
    public final void showBars() {
        for (int id : new int[] {R.id.navBar, R.id.statusBar, R.id.messageBar}) {
            View bar = host.findViewById(id);
            if (bar != null) {
                bar.setVisibility(View.VISIBLE);
                bar.setEnabled(true);
            }
        }
    }

    public final String formatDuration(Duration duration) {
        // java.time needs API 26, so older devices get an empty string and the dialogs show no
        // duration text.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return "";
        }
        String res = "";
        // Each unit is subtracted after it is printed, so later checks see only the remainder. For
        // 1 h 30 min, the hour part comes first. Because 1800 s is a whole number of minutes, the
        // "and" string follows, then the 30-minute part.
        if (duration.toHours() > 0) {
            if (duration.toHours() == 1) {
                res += " " + duration.toHours() + " " + host.getString(R.string.hour);
            } else {
                res += " " + duration.toHours() + " " + host.getString(R.string.hours);
            }
            duration = duration.minusHours(duration.toHours());
            if (duration.toMinutes() > 0 && duration.getSeconds() % 60 == 0) {
                res += ", " + host.getString(R.string.and) + " ";
            }
        }
        if (duration.toMinutes() > 0) {
            if (duration.toHours() > 0) {
                res += ", ";
            }
            // Singular and plural strings are chosen by the exact count, and zero units never
            // reach this point, so a zero Duration returns "".
            if (duration.toMinutes() == 1) {
                res += " " + duration.toMinutes() + " " + host.getString(R.string.minute);
            } else {
                res += " " + duration.toMinutes() + " " + host.getString(R.string.minutes);
            }
            duration = duration.minusMinutes(duration.toMinutes());
            if (duration.getSeconds() > 0) {
                res += ", " + host.getString(R.string.and) + " ";
            }
        }
        if (duration.getSeconds() > 0) {
            if (duration.toHours() > 0 || duration.toMinutes() > 0) {
                res += ", ";
            }
            if (duration.getSeconds() == 1) {
                res += " " + duration.getSeconds() + " " + host.getString(R.string.second);
            } else {
                res += " " + duration.getSeconds() + " " + host.getString(R.string.seconds);
            }
        }
        return res;
    }

}
