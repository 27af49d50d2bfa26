/*
 * Any button of the dialog shuts the app down. onClick ignores which button was pressed and posts
 * activity.shutdown() to the activity's mHandler, so the shutdown runs after the click callback
 * returns.
 */
package app.driver.ui;

import android.content.DialogInterface;

import ssd.android.FSDriverActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final FSDriverActivity activity;
    public DialogClickListener(FSDriverActivity activity) {
        this.activity = activity;
    }

    @Override public void onClick(DialogInterface dialog, int whichButton) {
        activity.mHandler.post(() -> {
            activity.shutdown();
        });
    }
}
