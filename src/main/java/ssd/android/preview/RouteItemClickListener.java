/*
 * Opens the stop list for a tapped route. The posted runnable builds a new PreviewStopAdapter over
 * the route's stops and sets its text size from the order text-size preference. It then swaps
 * LsvRuter for LsvOrdrer and wires stop taps to PreviewItemClickListener and BtnList to
 * ListButtonClickListener.
 */
package ssd.android.preview;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import app.data.checkin.BefordringList;
import app.preview.list.PreviewStopAdapter;

import ssd.android.R;
import ssd.android.delrute.BeskedFraFS;
import ssd.android.delrute.BeskedResultat;
import ssd.android.delrute.DelRute;

public final class RouteItemClickListener implements AdapterView.OnItemClickListener {
    public final PreviewActivity activity;

    public RouteItemClickListener(PreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                DelRute item = RouteItemClickListener.this.activity.ruteListAdapter.getItem(position);
                // Three cases open nothing: no item at the position, a route with brtINGEN_BESKED
                // (which showRoutes treats as the empty-day placeholder), and routes whose
                // BeskedFraFS is in delRuteTyperUdenBefordringer according to BeskedFraFS.isIn.
                if (item == null)
                    return;

                if (BeskedResultat.brtINGEN_BESKED.equals(item.getBeskedResultat()))
                    return;

                if (BeskedFraFS.isIn(item.getBeskedFraFS(), BeskedFraFS.delRuteTyperUdenBefordringer))
                    return;

                BefordringList befordringer = item.getBefordringer();

                // Replacing the shared field means the detail and back listeners now work on this
                // route's stops.
                RouteItemClickListener.this.activity.stopAdapter =
                        new PreviewStopAdapter(RouteItemClickListener.this.activity, befordringer, null);

                // Read on each tap, so a changed preference applies to the next route opened; the
                // Integer is unboxed here.
                int textSize = RouteItemClickListener.this.activity.driverApp
                        .preferences.store.orderTextSize.value;
                RouteItemClickListener.this.activity.stopAdapter.textSize = textSize;

                ListView listView = RouteItemClickListener.this.activity
                        .findViewById(R.id.LsvOrdrer);
                RouteItemClickListener.this.activity.findViewById(R.id.LsvRuter)
                        .setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                listView.setAdapter(RouteItemClickListener.this.activity.stopAdapter);
                listView.setOnItemClickListener(new PreviewItemClickListener(
                        RouteItemClickListener.this.activity));

                Button button = RouteItemClickListener.this.activity
                        .findViewById(R.id.BtnList);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new ListButtonClickListener(
                        RouteItemClickListener.this.activity));
            }
        });
    }
}
