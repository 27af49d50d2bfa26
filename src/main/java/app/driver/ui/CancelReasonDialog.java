/*
 * Dialog fragment where the driver picks a reason for cancelling one Befordring. onCreate builds a
 * CancelReasonAdapter over every CancelReasonType except crUkendt. onCreateView then shows that
 * adapter, pre-fills the reason field from any reason already on the record, and wires
 * CancelReasonItemClickListener, ReasonConfirmListener and CancelClickListener to the widgets. The
 * item listener writes the choice into the adapter's selected field and enables Confirm.
 */
package app.driver.ui;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.util.Arrays;
import java.util.LinkedList;

import app.ui.routedialog.CancelClickListener;
import ssd.android.R;
import ssd.android.befordring.Befordring;
import ssd.android.befordring.CancelReasonType;

public final class CancelReasonDialog
        extends DialogFragment {
    /**
     * BefordringListDialog passes true here when a bstOp row is unticked.
     */
    public final boolean fromList;
    public final Befordring delivery;
    public CancelReasonAdapter reasonAdapter;
    public ListView reasonList;

    public CancelReasonDialog(Befordring delivery, boolean fromList) {
        super();
        this.delivery = delivery;
        this.fromList = fromList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The values are copied into a LinkedList because Arrays.asList returns a fixed-size list,
        // whose remove would throw UnsupportedOperationException.
        LinkedList<CancelReasonType> reasons = new LinkedList(Arrays.asList(CancelReasonType.values()));
        reasons.remove(CancelReasonType.crUkendt);
        CancelReasonAdapter adapter = new CancelReasonAdapter(getContext(), R.layout.dialog_list_row, reasons);

        // No row starts ticked, even when the record already carries a reason. The tick appears
        // only after a row is tapped.
        adapter.selected = null;
        reasonAdapter = adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_cancel_reason, container);
        Dialog dialog = getDialog();


        if (dialog != null) {
            if (dialog.getWindow() != null) {

                Window window = dialog.getWindow();
                window.requestFeature(Window.FEATURE_NO_TITLE);
                // Gravity.END places the dialog window against the trailing edge of the screen.
                window.getAttributes().gravity = Gravity.END;
            }
        }
        EditText reasonField = view.findViewById(R.id.cancel_reason);
        TextView titleTextView = view.findViewById(R.id.cancel_reason_title);
        Resources resources = requireContext().getResources();
        String name = delivery.getNavn();
        String street = delivery.getGade();
        String houseNumber = delivery.getHusnr();
        String floor = delivery.getEtage();
        // The cancel_reason_titel format string receives name, street, houseNumber and floor as
        // its four arguments, in that order.
        titleTextView.setText(resources.getString(R.string.cancel_reason_titel, new Object[]{name, street, houseNumber, floor}));


        final Button okButton = view.findViewById(R.id.cancel_reason_confirm);
        okButton.setEnabled(false);    //disable the button until a reason is selected
        // Confirm is enabled up front only when the record's existing reason is one of the listed
        // values. crUkendt was removed from the list, so a record still at crUkendt keeps Confirm
        // disabled until a row is tapped. For crAndet the field stays editable and holds the saved
        // free text. Any other reason fills the field read-only with its long description.
        for (int i = 0; i < reasonAdapter.getCount(); i++) {
            CancelReasonType reason = reasonAdapter.getItem(i);
            if (delivery.getCancelReasonType() == reason) {  //already set
                okButton.setEnabled(true);  //enable confirm button
                if (CancelReasonType.crAndet.equals(delivery.getCancelReasonType())) {
                    reasonField.setEnabled(true);
                    reasonField.setText(delivery.getCancelReason());
                } else {
                    reasonField.setEnabled(false);
                    reasonField.setText(delivery.getCancelReasonType().toLongString(getContext()));
                    // The white text colour is applied only while a context is available, since
                    // ContextCompat.getColor needs one.
                    if (getContext() != null)
                        reasonField.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
                }
            }
        }

        // The list is kept on the dialog because CancelReasonItemClickListener reads reasonList to
        // redraw the rows after each tap.
        reasonList = view.findViewById(R.id.cancel_reason_list);
        reasonList.setAdapter(reasonAdapter);
        // Depends on reasonAdapter built in onCreate(), which must run before this method.
        reasonList.setOnItemClickListener(new CancelReasonItemClickListener(this, okButton, reasonField));

        /* Confirm button */
        view.findViewById(R.id.cancel_reason_confirm).setOnClickListener(new ReasonConfirmListener(this, 1, reasonField));

        /* Cancel button */
        view.findViewById(R.id.cancel_reason_cancel).setOnClickListener(new CancelClickListener(4, this));

        // Not cancelable, so back presses and outside taps are ignored and only the Confirm and
        // Cancel buttons end the dialog.
        setCancelable(false);
        return view;
    }

}
