/*
 * Applies a route selection. It records the tapped position and route in the route adapter, then
 * shows the route, refreshes the view and shows or hides its note. It stops before showing when
 * the route has no message result or its message type is one without transports.
 */
package app.driver.ui;

import android.view.View;

import app.delivery.ui.SelectableRouteAdapter;
import ssd.android.FSDriverActivity;
import ssd.android.delrute.BeskedFraFS;
import ssd.android.delrute.BeskedResultat;
import ssd.android.delrute.DelRute;

public final class RouteItemSelectTask implements Runnable {
    public final FSDriverActivity activity;
    public final int position;

    public RouteItemSelectTask(FSDriverActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void run() {
        SelectableRouteAdapter adapter = activity.routeAdapter;
        // Index and route are stored before the availability check, so an unavailable route still
        // becomes the selected one even though it is never shown.
        adapter.selectedRoute = adapter.getItem(adapter.selectedIndex = position);

        // Don't show route if unavailable
        DelRute selectedRoute = activity.routeAdapter.selectedRoute;
        BeskedFraFS beskedFraFS = selectedRoute.getBeskedFraFS();
        if (BeskedResultat.brtINGEN_BESKED.equals(
                activity.routeAdapter.selectedRoute.getBeskedResultat()) ||
                BeskedFraFS.isIn(beskedFraFS, BeskedFraFS.delRuteTyperUdenBefordringer)) {
            return;
        }
        activity.showRoute(activity.routeAdapter.selectedRoute);
        activity.refreshView();

        // Show text messages
        if (activity.routeAdapter.selectedRoute.getNote().isEmpty()) {
            activity.noteTxt.setVisibility(View.GONE);
            activity.noteTxt.setText("");
        } else {
            activity.noteTxt.setVisibility(View.VISIBLE);
            activity.noteTxt.setText(activity.routeAdapter.selectedRoute.getNote());
        }
    }
}
