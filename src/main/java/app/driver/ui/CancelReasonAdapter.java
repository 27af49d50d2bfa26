/*
 * Shows each CancelReasonType as a list row with alternating background colours and a ticked or
 * unticked icon. The tick follows the public selected field, which callers set before redrawing
 * the list. Row views handed back by the ListView are reused rather than inflated again.
 */
package app.driver.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;

import java.util.List;

import ssd.android.R;
import ssd.android.befordring.CancelReasonType;

final public class CancelReasonAdapter extends ArrayAdapter<CancelReasonType> {
	/**
	 * The reason currently chosen, matched against rows by identity. When it is null, every row
	 * draws unticked.
	 */
	public CancelReasonType selected;
	
	public CancelReasonAdapter(Context context, int resource, List<CancelReasonType> objects) {
		super(context, resource, objects);		
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			view = inflater.inflate(R.layout.dialog_list_row, parent, false);
		}
		final CancelReasonType reason = getItem(position);
		
		LinearLayout layout = view.findViewById(R.id.item_layout);
		TextView reasonText = view.findViewById(R.id.befordring_list_text);
		
		// Even positions get list_row_even and odd ones get list_row_odd. For example, position 3
		// gives 3 % 2 == 1, so it gets the odd colour. The same colour is applied to the layout,
		// the text and the icon so the whole row matches.
		int backgroundColor = (position % 2 == 0 ) ? R.color.list_row_even : R.color.list_row_odd;
		layout.setBackgroundResource(backgroundColor);
		reasonText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
		// Two trailing spaces keep the text apart from the tick icon that follows it in the row.
		reasonText.setText(reason.toString(getContext()) + "  ");
		reasonText.setBackgroundResource(backgroundColor);
		ImageView checkedImageView = view.findViewById(R.id.img_befordring_list_checked);
		checkedImageView.setBackgroundResource(backgroundColor);
		checkedImageView.setImageResource((selected != null && selected == reason) ? 
				R.drawable.ic_list_checked : R.drawable.ic_list_unchecked );
		
		return view;
	}
}
