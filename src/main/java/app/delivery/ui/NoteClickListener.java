/*
 * Shows a DelRute's note in a dialog titled "Note", using the RouteAdapter's activity as context,
 * and enlarges the message text to 24 sp after the dialog is shown.
 */
package app.delivery.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import ssd.android.delrute.DelRute;

public final class NoteClickListener implements View.OnClickListener {
    public final RouteAdapter adapter;
    public final DelRute route;
    public NoteClickListener(RouteAdapter adapter, DelRute route) {
        this.adapter = adapter;
        this.route = route;
    }
    @Override
    public final void onClick(View v) {
        AlertDialog alertDialog = new AlertDialog.Builder(adapter.activity)
                .setMessage(route.getNote())
                .setTitle("Note").show();
        final TextView message = alertDialog.findViewById(android.R.id.message);
        message.setTextSize(24);
    }
}
