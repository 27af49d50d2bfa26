/*
 * Restarts the app after an uncaught exception. It finishes the current activity's task if there
 * is one, starts FSDriverActivity in a fresh, cleared task with driver as the context, and ends
 * the process with status 1.
 */
package app.driver.ui;

import android.app.Activity;
import android.content.Intent;

import ssd.android.FSDriver;
import ssd.android.FSDriverActivity;

public final class CrashRestartHandler implements Thread.UncaughtExceptionHandler {
    public final FSDriver driver;
    public CrashRestartHandler(FSDriver driver) {
        this.driver = driver;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Intent intent = new Intent(driver, FSDriverActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Activity current = driver.activity;
        if (current != null) {
            current.finishAndRemoveTask();
        }
        driver.startActivity(intent);
        System.exit(1);
    }
}
