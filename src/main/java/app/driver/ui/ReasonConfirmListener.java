/*
 * Reads the reason chosen in CancelReasonDialog and the text in its field, writes both onto
 * dialog.delivery, and then sends that delivery through the application. The order matters: the
 * delivery is updated before it is sent, and the dialog is dismissed last on every path.
 */
package app.driver.ui;

import android.view.View;
import android.widget.EditText;

import ssd.android.FSDriver;
import ssd.android.FSDriverActivity;
import ssd.android.befordring.CancelReasonType;
import ssd.android.delrute.BeskedTilFS;

/**
 * Confirm button of CancelReasonDialog (kind 1): stores the chosen reason on the delivery, reports
 * the failed pickup and closes the dialog. Opened from the stop details (not from the list), it
 * also steps back to the stop list, which btnCommandClick left for this dialog to do.
 */
public final class ReasonConfirmListener implements View.OnClickListener {
    public final CancelReasonDialog dialog;
    public final int kind;
    public final EditText reasonField;

    public ReasonConfirmListener(CancelReasonDialog dialog, int kind, EditText reasonField) {
        this.dialog = dialog;
        this.kind = kind;
        this.reasonField = reasonField;
    }

    @Override
    public void onClick(View view) {
        // If nothing was picked in the list, the delivery keeps the reason it already had.
        CancelReasonType reason = dialog.reasonAdapter.selected != null
                ? dialog.reasonAdapter.selected : dialog.delivery.getCancelReasonType();
        dialog.delivery.setCancelReasonType(reason);
        // The field holds the free text for crAndet and the reason's long text otherwise.
        dialog.delivery.setCancelReason(reasonField.getText().toString());
        // When the dialog is detached it has no activity. Then nothing is sent and nothing
        // navigates, but the reason is still stored and the dialog still closes.
        if (dialog.getActivity() != null) {
            ((FSDriver) dialog.getActivity().getApplication()).sendBefordring(dialog.delivery, BeskedTilFS.btfsOpsamlingForgaeves);
            // The instanceof check keeps other host activities from being cast; they are left on
            // their current screen.
            if (!dialog.fromList && dialog.getActivity() instanceof FSDriverActivity) {
                FSDriverActivity activity = (FSDriverActivity) dialog.getActivity();
                activity.onBackPressed();
                activity.requestRefresh();
            }
        }
        dialog.dismiss();
    }
}
