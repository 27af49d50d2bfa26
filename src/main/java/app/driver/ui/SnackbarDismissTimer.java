/*
 * Countdown that dismisses the given snackbar at the end of millisInFuture. Only the finish acts,
 * and the one-second ticks are ignored.
 */
package app.driver.ui;

import android.os.CountDownTimer;

import com.google.android.material.snackbar.Snackbar;

/**
 * Like every CountDownTimer, it must be started before it counts down.
 */
public final class SnackbarDismissTimer extends CountDownTimer {
    public final Snackbar snackbar;

    public SnackbarDismissTimer(long millisInFuture, Snackbar snackbar) {
        super(millisInFuture, /*countDownInterval*/1000);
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
