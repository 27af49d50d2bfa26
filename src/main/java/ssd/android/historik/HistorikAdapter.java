/*
 * Adapts change messages to the platform's two-line list row. getView fills the title and a second
 * line made of the formatted time and the message text. It then gives the row a new
 * ActionClickListener built with the value 2 and this adapter.
 */
package ssd.android.historik;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.delivery.ui.ActionClickListener;
import app.driver.ui.DateFormatUtils;
import ssd.android.delrute.AendringsBesked;

/**
 * One row per change message: the title (bold when important) over the time and the message.
 * Tapping a row opens the main screen on the route and stop the message names.
 */
public final class HistorikAdapter extends ArrayAdapter<AendringsBesked> {

    /**
     * The adapter keeps its own copy of the items, so clearing the shown list never empties the
     * list it was given (in one process the intent's list can be the stored history itself).
     */
    public HistorikAdapter(Activity activity, List<AendringsBesked> items) {
        super(activity, android.R.layout.simple_list_item_2, new ArrayList<>(items));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row keeps its old texts when getItem returns null, because the fill below
            // is skipped.
            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        AendringsBesked besked = getItem(position);
        if (besked != null) {
            TextView titel = convertView.findViewById(android.R.id.text1);
            titel.setText(besked.getTitel());
            // The typeface is set in both cases, so a recycled bold row does not stay bold.
            titel.setTypeface(besked.isVigtig() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(
                    DateFormatUtils.formatDate(getContext(), besked.getTidspunkt()) + "  " + besked.getBesked());
        }
        // The row itself is the click source: the listener finds the position through its parent
        // ListView.
        convertView.setOnClickListener(new ActionClickListener(2, this));
        // Each bind replaces the listener a recycled row had with one for this adapter.
        return convertView;
    }
}
