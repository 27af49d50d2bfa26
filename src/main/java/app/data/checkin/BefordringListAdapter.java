/*
 * Binds deliveries into a reused list-row layout and marks each one found in the shared selection
 * list. That list is read on every bind, so changes to it show once the list is redrawn.
 */
package app.data.checkin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ssd.android.R;
import ssd.android.befordring.Befordring;

/**
 * Rows of the deliveries at one stop, with alternating backgrounds and a check image on every
 * delivery that the selected list holds.
 */
public final class BefordringListAdapter extends ArrayAdapter<Befordring> {
    /**
     * Kept by reference as passed in; membership is tested with contains, which uses Befordring's
     * equals.
     */
    public final List<Befordring> selected;

    public BefordringListAdapter(Context context, List<Befordring> items, List<Befordring> selected) {
        super(context, R.layout.dialog_list_row, items);
        this.selected = selected;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused as it is. Its background, text and check image are all reset
        // below, so nothing carries over from an earlier position.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_list_row, parent, false);
        }
        final Befordring item = getItem(position);
        // Positions alternate: 0 and 2 get list_row_even, 1 and 3 get list_row_odd.
        int backgroundColor = (position % 2 == 0) ? R.color.list_row_even : R.color.list_row_odd;
        LinearLayout layout = view.findViewById(R.id.item_layout);
        layout.setBackgroundResource(backgroundColor);
        TextView text = view.findViewById(R.id.befordring_list_text);
        text.setText(item.getNavn() + "  ");
        text.setBackgroundResource(backgroundColor);
        ImageView checked = view.findViewById(R.id.img_befordring_list_checked);
        checked.setBackgroundResource(backgroundColor);
        // An equal delivery in selected counts as checked even if it is a different instance from
        // the row's item.
        checked.setImageResource(selected.contains(item) ? R.drawable.ic_list_checked : R.drawable.ic_list_unchecked);
        return view;
    }
}
