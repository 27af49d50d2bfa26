/*
 * Checks on a worker thread whether the server has a newer app version than the dialog's
 * currentVersion, and updates the dialog with the outcome. It reads the version file at
 * downloadBaseUrl plus FleetSync.versionPath and compares it with the current version. The check
 * ends in one of three states: 0 for failure, 1 for no newer version, and 2 for a newer version,
 * which starts ApkInstallThread.
 */
package app.driver.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import ssd.android.R;

public final class VersionCheckThread extends Thread {
    public final UpdateDialogFragment fragment;
    public VersionCheckThread(UpdateDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override public void run() {
        final String currentVersion = fragment.currentVersion;
        int checkResult = 0;
        String serverVersion = null;
        try {
            HttpURLConnection connection =
                    (HttpURLConnection)new URL(fragment.downloadBaseUrl.toExternalForm() + FleetSync.versionPath).openConnection();
            // found keeps the text after the last line starting with "No=". It stays empty when no
            // such line exists.
            String line, found = "";
            try {
                InputStream input = new BufferedInputStream(connection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("No=")) {
                        found = line.substring(3);
                    }
                }
            } finally {
                connection.disconnect();
            }
            // serverVersion stays null only when connecting or reading threw, which leads to state
            // 0.
            serverVersion = found;
        } catch (Exception e) {
        }
        if (serverVersion != null) {
            if (!serverVersion.equals("")) {
                // Versions are compared as major * 1000000 + minor * 1000 + patch
                try {
                String[] newV = serverVersion.split("\\.");
                String[] oldV = currentVersion.split("\\.");
                // Example: server "2.10.3" gives 2010003 and current "2.9.15" gives 2009015, so
                // the result is 2; an equal or older version gives 1. Parts beyond the third are
                // ignored, and each part must stay below 1000 to keep the order.
                int newNr = Integer.parseInt(newV[0])*1000*1000 + Integer.parseInt(newV[1])*1000 + Integer.parseInt(newV[2]);
                int oldNr = Integer.parseInt(oldV[0])*1000*1000 + Integer.parseInt(oldV[1])*1000 + Integer.parseInt(oldV[2]);
                checkResult = newNr > oldNr ? 2 : 1;
                } catch (RuntimeException e) {
                    // A version that is not x.y.z counts as a failed check.
                    checkResult = 0;
                }
            } else {
                // An empty version, meaning no No= line was found, counts as up to date.
                checkResult = 1;
            }
        }
        if (checkResult == 2) {
            try {
                new Handler(Looper.getMainLooper()).post(() -> {
                    fragment.statusText.setText(R.string.obligatoriskUpdate);
                    // The installer thread starts inside the posted task, so the status text is
                    // set first. this in the lambda is the VersionCheckThread, from which
                    // ApkInstallThread reads fragment.
                    new ApkInstallThread(this).start();
                });
            } catch (Exception e) {
            }
        }
        if (checkResult == 1) {
            try {
                new Handler(Looper.getMainLooper()).post(() -> fragment.statusText.setText(R.string.updateTekst));
                // Both tasks go to the main looper and run in the order they were posted.
                new Handler(Looper.getMainLooper()).post(() -> {
                    fragment.progressBar.setVisibility(View.GONE);
                    fragment.closeButton.setVisibility(View.VISIBLE);
                });
            } catch (Exception e) {
            }
        }
        if (checkResult == 0) {
            try {
                new Handler(Looper.getMainLooper()).post(() -> {
                    fragment.progressBar.setVisibility(View.GONE);
                    fragment.statusText.setText(R.string.exception);
                    fragment.closeButton.setVisibility(View.VISIBLE);
                });
            } catch (Exception e) {
            }
        }
    }
}
