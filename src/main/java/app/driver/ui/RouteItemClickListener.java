/*
 * Turns a tap on a route list item into a RouteItemSelectTask posted to the activity's handler, so
 * the selection runs later, outside the click callback.
 */
package app.driver.ui;

import android.view.View;
import android.widget.AdapterView;

import ssd.android.FSDriverActivity;

public final class RouteItemClickListener implements AdapterView.OnItemClickListener {
    public final FSDriverActivity activity;

    public RouteItemClickListener(FSDriverActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        activity.mHandler.post(new RouteItemSelectTask(activity, position));
    }
}
