/*
 * A dialog that cannot be cancelled, which checks for an app update and shows its progress. The
 * constructor copies the current version and download URL into the arguments, and onCreate reads
 * them back so a recreated dialog keeps them. onCreateView wires up the progress bar, status text
 * and close button, and onStart then launches a VersionCheckThread. The worker threads change
 * those views through the main looper, so the views must exist before onStart, which the fragment
 * lifecycle ensures.
 */
package app.driver.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.net.URL;

import ssd.android.R;

public final class UpdateDialogFragment extends DialogFragment {
    /**
     * The kind passed to DispatchClickListener for the close button.
     */
    public static final int DISMISS_KIND = 0;
    public String currentVersion;
    public URL downloadBaseUrl;
    public ProgressBar progressBar;
    public TextView statusText;
    public Button closeButton;

    /** Used when Android recreates the dialog; onCreate takes both values back from the arguments. */
    public UpdateDialogFragment() {
    }

    public UpdateDialogFragment(String currentVersion, URL downloadBaseUrl) {
        this.currentVersion = currentVersion;
        this.downloadBaseUrl = downloadBaseUrl;
        Bundle args = new Bundle();
        args.putString("currentVersion", currentVersion);
        args.putSerializable("downloadBaseUrl", downloadBaseUrl);
        setArguments(args);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the arguments every time, so the fields are also set after the no-argument
        // constructor.
        currentVersion = requireArguments().getString("currentVersion");
        downloadBaseUrl = (URL) requireArguments().getSerializable("downloadBaseUrl");
    }

    @Override public void onStart() {
        super.onStart();
        // A new check starts each time onStart runs, so a restarted dialog checks again.
        new VersionCheckThread(this).start();
    }

    @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fsdriver_dialog_updateprogress, container);
        Dialog dialog = getDialog();
        Window window = dialog == null ? null : dialog.getWindow();
        if (window != null) {
            // The title is removed here, before the dialog's content is set, because
            // requestFeature fails once content exists.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        // Back presses and taps outside the dialog do not close it.
        setCancelable(false);
        progressBar = view.findViewById(R.id.progressBar);
        statusText = view.findViewById(R.id.UpdateStatus);
        closeButton = view.findViewById(R.id.btnClose);
        closeButton.setOnClickListener(new DispatchClickListener(DISMISS_KIND, this));
        return view;
    }

}
