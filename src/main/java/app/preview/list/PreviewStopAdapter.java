/*
 * Stop-list adapter for the preview screen. It reuses BefordringAdapter's rows and takes the
 * rightanchor view out of every row it returns.
 */
package app.preview.list;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import app.delivery.ui.BefordringAdapter;

import java.util.List;

import app.delivery.ui.ListSelection;

import ssd.android.R;
import ssd.android.preview.PreviewActivity;

/**
 * The parent builds each row, and then rightanchor is disabled and hidden every time, so recycled
 * rows are treated the same.
 */
public final class PreviewStopAdapter extends BefordringAdapter<PreviewActivity> {

    /**
     * stops is a raw List, handed straight to the parent.
     */
    public PreviewStopAdapter(Activity activity, List stops, ListSelection selection) {
        super(activity, stops, selection);
    }

    @Override
    public final View getView(int position, View row, ViewGroup parent) {
        row = super.getView(position, row, parent);
        // View.GONE also removes the anchor's space from the row layout, unlike INVISIBLE.
        row.findViewById(R.id.rightanchor).setEnabled(false);
        row.findViewById(R.id.rightanchor).setVisibility(View.GONE);
        return row;
    }
}
