/*
 * Runs the receive loop for one FleetSync on its own thread. Before the first pass it restores
 * saved routes and check-ins if none are held. On each later pass, while the driver is ready, it
 * updates the configuration and receives messages, and after a change it flushes the routes and
 * saves them. The activity's messageState is written through setState and compared before and
 * after each pass, and that comparison decides whether the main screen is asked to redraw.
 */
package ssd.android;

import android.os.Build;
import android.util.Log;

import java.time.Instant;

import app.driver.ui.ConfigException;
import app.driver.ui.FleetSync;
import app.driver.ui.ReceiveResult;

/**
 * Body of the FleetSync receive thread. Each pass syncs the configuration, receives the routes
 * and re-sorts them; on a change the main screen is asked for a refresh, and the poller there
 * shows the new change messages (FSDriver.pendingChanges) and adds them to the history. The loop
 * waits intervalMillis between passes and ends when FleetSync.running is cleared or the thread
 * is interrupted.
 */
public final class ReceiveLoop implements Runnable {
  // Pause between two passes; an interrupt (shutdown) ends the wait at once.
  public static volatile long intervalMillis = 10000L;

  public final FleetSync fleetSync;

  public ReceiveLoop(FleetSync fleetSync) {
    this.fleetSync = fleetSync;
  }

  @Override
  public void run() {
    FleetSync fs = fleetSync;
    FSDriver driver = fs.fsDriver;

    // Routes and check-in state saved earlier today come back once, when this process holds no
    // routes yet.
    if (driver.ruteList.isEmpty()) {
      fs.sharedState.restoreState(driver.checkInRecord, driver.ruteList);
      requestRefresh(driver);
    }

    while (fs.running && !Thread.currentThread().isInterrupted()) {
      // A driver that is not ready only skips the work; the loop still sleeps, so readiness is
      // polled at the interval, and a null ready counts as not ready.
      if (Boolean.TRUE.equals(driver.ready)) {
        FSDriverActivity activity = driver.activity;
        // The state is kept for a reference comparison after the pass, so a state changed only by
        // callbacks during the pass still triggers a refresh.
        ReceiveResult before = activity != null ? activity.messageState : null;
        boolean changed = false;
        try {
          changed = FleetSync.updateConfiguration(fs);
          // Results for single routes (FSDriver.onDelRuteResult) replace this during the pass.
          setState(driver, ReceiveResult.BeskedModtaget);
          // Flushing and saving run only when the receive reported a change.
          if (FleetSync.receiveMessages(fs, driver)) {
            FleetSync.flushRouteChanges(fs);
            fs.sharedState.saveState(driver.checkInRecord, driver.ruteList);
            changed = true;
          }
          // Instant needs API 26, so on older devices lastSyncTime is left unchanged.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            fs.lastSyncTime = Instant.now();
          }
        } catch (ConfigException | RuntimeException e) {
          // A failed pass sets FatalFejl but does not end the loop; the next pass retries after
          // the pause.
          Log.w("FSDriver", "receive: " + e.getMessage(), e);
          setState(driver, ReceiveResult.FatalFejl);
        }
        // A changed receive state is also redrawn (the status image).
        if (changed || (activity != null && activity.messageState != before)) {
          requestRefresh(driver);
        }
      }

      try {
        // Catching InterruptedException clears the thread's interrupt flag, so the break below is
        // what ends the loop.
        Thread.sleep(intervalMillis);
      } catch (InterruptedException e) {
        break;
      }
    }
  }

  /**
   * Both helpers read driver.activity once into a local, so the null check and the use see the
   * same reference.
   */
  private static void setState(FSDriver driver, ReceiveResult result) {
    FSDriverActivity activity = driver.activity;
    if (activity != null) {
      activity.messageState = result;
    }
  }

  private static void requestRefresh(FSDriver driver) {
    FSDriverActivity activity = driver.activity;
    if (activity != null) {
      activity.requestRefresh();
    }
  }
}
