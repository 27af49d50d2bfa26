/*
 * Downloads the app's APK from the update dialog's downloadBaseUrl plus FleetSync.apkPath and
 * hands it to the system installer, running off the main thread once VersionCheckThread has found
 * a newer version. On Android 10 and later the bytes stream straight into a PackageInstaller
 * session. Its commit reports back to FSDriverActivity through a PendingIntent. On older versions
 * the APK is saved to the cache folder and opened with an install intent. Every failure ends in
 * showFailure, which switches the shared dialog to its error state on the main looper.
 */
package app.driver.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import androidx.core.content.FileProvider;
import ssd.android.FSDriverActivity;
import ssd.android.R;

public final class ApkInstallThread extends Thread {
    public final VersionCheckThread versionCheck;
    public ApkInstallThread(VersionCheckThread versionCheckThread) {
        this.versionCheck = versionCheckThread;
    }

    @Override
    public void run() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10 and later: install through a PackageInstaller session
            UpdateDialogFragment frag = versionCheck.fragment;
            PackageInstaller.Session session = null;
            try {
                // With the fragment detached there is no context, so nothing is downloaded and no
                // failure is shown either.
                if (frag.getActivity() != null) {
                    Context ctx = frag.getActivity().getApplicationContext();
                    PackageInstaller packageInstaller = ctx.getPackageManager().getPackageInstaller();
                    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    // Ties the session to this app's own package, so the commit can only update
                    // this app.
                    params.setAppPackageName(ctx.getPackageName());
                    int sessionId = packageInstaller.createSession(params);
                    session = packageInstaller.openSession(sessionId);
                    URL url = new URL(frag.downloadBaseUrl.toExternalForm() + FleetSync.apkPath);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    // Offset 0 and length -1 open one entry of unknown size, since the download
                    // length is never read.
                    OutputStream packageInSession = session.openWrite("FSDriverInstaller", 0, -1);
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    byte[] buffer = new byte[65536];
                    int bytesRead;
                    while ((bytesRead = in.read(buffer)) != -1) {
                        packageInSession.write(buffer, 0, bytesRead);
                    }
                    // fsync makes the written bytes durable before commit. The stream is closed
                    // next because a session with open streams cannot be committed.
                    session.fsync(packageInSession);
                    packageInSession.close();
                    Intent intent = new Intent(ctx, FSDriverActivity.class);
                    intent.setAction("ssd.android.FSDriver.UPDATE_INSTALLED");
                    // Android 12 and later require an explicit mutability flag. FLAG_MUTABLE lets
                    // the installer add its status extras to the UPDATE_INSTALLED intent that
                    // reaches FSDriverActivity.
                    PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                    // commit returns at once; the install outcome arrives later through the
                    // PendingIntent, not here.
                    session.commit(pendingIntent.getIntentSender());
                }
            } catch (Exception e) {
                // Abandoning discards the partly written session before the error is shown. The
                // finally block then closes the handle on both the success and the failure path.
                if (session != null) session.abandon();
                showFailure(frag);
            } finally {
                if (session != null) session.close();
            }
        } else {
            // Older versions: save the APK in the app's own cache folder and open it with an install intent
            UpdateDialogFragment frag = versionCheck.fragment;
            if (frag.getContext() != null) {
                File apkFile;
                String path = frag.getContext().getCacheDir().getPath();
                String apkPath = path + "/fsdriver.apk";
                // The authority must match a FileProvider declared for this app, or getUriForFile
                // throws and the failure state is shown.
                String authority = frag.getContext().getApplicationContext().getPackageName() + ".provider1";
                try {
                    URL url = new URL(frag.downloadBaseUrl.toExternalForm() + FleetSync.apkPath);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    apkFile = new File(apkPath);
                    // false truncates any APK left from an earlier attempt instead of appending to
                    // it.
                    FileOutputStream fileOutput = new FileOutputStream(apkFile, false);
                    InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                    byte[] buffer = new byte[8192];
                    int bufferLength;
                    while ((bufferLength = inputStream.read(buffer)) != -1) {
                        fileOutput.write(buffer, 0, bufferLength);
                    }
                    fileOutput.flush();
                    fileOutput.close();

                    Intent installIntent;
                    Uri apkUri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        installIntent = new Intent("android.intent.action.INSTALL_PACKAGE");
                        // The installer reads the APK through a content URI, so it is granted read
                        // permission. On Android 7 and later, handing a file URI to another app
                        // throws instead.
                        installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                        apkUri = FileProvider.getUriForFile(frag.getContext(), authority, new File(apkPath));
                    }
                    else {
                        installIntent = new Intent("android.intent.action.VIEW");
                        apkUri = Uri.fromFile(new File(apkPath));
                    }
                    installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    frag.startActivity(installIntent, null);
                } catch (Exception e) {
                    showFailure(frag);
                }
            }
        }
    }

    // Same as a failed version check: stop the spinner and offer Close.
    static void showFailure(UpdateDialogFragment frag) {
        // Posted to the main looper because this runs from worker threads, and views may only be
        // changed on the UI thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            frag.progressBar.setVisibility(View.GONE);
            frag.statusText.setText(R.string.exception);
            frag.closeButton.setVisibility(View.VISIBLE);
        });
    }
}
