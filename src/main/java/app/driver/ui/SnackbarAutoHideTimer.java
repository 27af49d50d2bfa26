/*
 * Countdown that dismisses its snackbar once the given number of milliseconds has passed; the
 * one-second ticks do nothing.
 */
package app.driver.ui;

import android.os.CountDownTimer;

import com.google.android.material.snackbar.Snackbar;

/**
 * Nothing happens until start is called.
 */
public final class SnackbarAutoHideTimer extends CountDownTimer {
    public final Snackbar snackbar;

    public SnackbarAutoHideTimer(long milliseconds, Snackbar snackbar) {
        super(milliseconds, /*countDownInterval*/1000);
        this.snackbar = snackbar;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
    }

    @Override
    public final void onFinish() {
        snackbar.dismiss();
    }
}
