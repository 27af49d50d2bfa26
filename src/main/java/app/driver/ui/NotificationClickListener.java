/*
 * Handles a tap on a change-notification view by relaunching FSDriverActivity through a
 * PendingIntent that carries the route and transport ids of the given change message.
 */
package app.driver.ui;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import ssd.android.FSDriverActivity;
import ssd.android.delrute.AendringsBesked;

public final class NotificationClickListener implements View.OnClickListener {
    public final FSDriverActivity activity;
    public final AendringsBesked changeMessage;

    public NotificationClickListener(FSDriverActivity activity, AendringsBesked changeMessage) {
        this.activity = activity;
        this.changeMessage = changeMessage;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(activity.getApplicationContext(), FSDriverActivity.class);
        intent.putExtra("ssd.android.FSDriver.NOTIFICATION_DELRUTEID", changeMessage.getDelRuteId());
        intent.putExtra("ssd.android.FSDriver.NOTIFICATION_BEFORDRINGSID", changeMessage.getBefordringsId());
        // CLEAR_TOP with SINGLE_TOP hands the intent to an existing FSDriverActivity in the task
        // instead of stacking a new copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // From Android M the pending intent is marked immutable; UPDATE_CURRENT replaces the
        // extras of a matching pending intent with request code 1, so the newest ids are
        // delivered.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 1, intent, flags);
        try {
            // Sending at once makes the pending intent act as a direct start; if it was cancelled,
            // the tap has no effect.
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled intent is ignored
        }
    }
}
