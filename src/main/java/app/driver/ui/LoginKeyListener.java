/*
 * Logs in when Enter is pressed in the login view, calling activity.OnLoginClick once per press.
 */
package app.driver.ui;

import android.view.KeyEvent;
import android.view.View;

import ssd.android.FSDriverActivity;

public final class LoginKeyListener implements View.OnKeyListener {
    public final FSDriverActivity activity;
    public LoginKeyListener(FSDriverActivity activity) {
        this.activity = activity;
    }

    @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // Enter sends a key-down and a key-up: only the key-down logs in.
            if (event.getAction() == KeyEvent.ACTION_DOWN) activity.OnLoginClick(v);
            // Returning true for both Enter events consumes the key-up too, so the view's own
            // Enter handling never runs.
            return true;
        }
        return false;
    }
}
