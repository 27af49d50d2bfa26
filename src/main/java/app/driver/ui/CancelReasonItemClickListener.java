/*
 * Handles a tap on CancelReasonDialog's reason list by enabling Confirm, filling the reason field
 * and storing the choice in the dialog's adapter so the tick moves. It reads the dialog's
 * reasonAdapter and reasonList on each tap, so both must be set before the first tap, which the
 * dialog's onCreate and onCreateView do.
 */
package app.driver.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import ssd.android.befordring.CancelReasonType;

public final class CancelReasonItemClickListener implements AdapterView.OnItemClickListener {
    public final Button button;
    public final CancelReasonDialog dialog;
    public final EditText reasonField;

    public CancelReasonItemClickListener(CancelReasonDialog dialog, Button button, EditText reasonField) {
        this.dialog = dialog;
        this.button = button;
        this.reasonField = reasonField;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        CancelReasonType reason = dialog.reasonAdapter.getItem(position);
        if (reason != null) {
            button.setEnabled(true);
            // crAndet unlocks the field for free text, pre-fills it with the record's saved
            // getCancelReason and moves focus there. Any other reason shows its long description
            // in a disabled field.
            if (CancelReasonType.crAndet.equals(reason)) {
                reasonField.setEnabled(true);
                reasonField.setText(dialog.delivery.getCancelReason());
                reasonField.requestFocus();
            }
            else {
                reasonField.setEnabled(false);
                reasonField.setText(reason.toLongString(dialog.getContext()));


            }
            dialog.reasonAdapter.selected = reason;
        }
        // This runs even when the item is null, redrawing the rows so each icon matches
        // adapter.selected.
        dialog.reasonList.invalidateViews(); //update the reasonList
    }
}
