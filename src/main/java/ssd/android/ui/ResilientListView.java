package ssd.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class ResilientListView extends ListView
{
	public ResilientListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override public final void layoutChildren()
	{
		// Retries the layout up to 10 times when it fails with an IllegalStateException,
		// notifying the adapter again when its count differs from the list's.
		boolean ok =false;
		int attempts =0;

		// After 10 failed attempts the loop ends silently, without a completed layout.
		while (!ok && attempts < 10)
		{
			// Resyncs only on retries, and only when the counts differ. The cast requires the
			// adapter to be an ArrayAdapter.
			if (attempts > 0)
				if (getAdapter() != null)
					if (getCount() != getAdapter().getCount()) 
						((ArrayAdapter<?>)getAdapter()).notifyDataSetChanged();
			try
			{
				super.layoutChildren(); ok =true;
			}
			catch(IllegalStateException e)
			{ attempts++; }
		}
	}
}
