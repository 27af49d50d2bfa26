/*
 * Route adapter that also remembers one chosen route and its row index. The routes and the
 * selection ids pass through to RouteAdapter.
 */
package app.delivery.ui;

import android.app.Activity;

import java.util.List;

import ssd.android.delrute.DelRute;

/**
 * selectedIndex -1 together with a null selectedRoute means nothing is selected, and RouteList
 * always sets both together.
 */
public final class SelectableRouteAdapter extends RouteAdapter {
    public int selectedIndex;
    public DelRute selectedRoute;

    /**
     * Returns a boxed Boolean, and the answer rests on selectedRoute alone, not on selectedIndex.
     */
    public Boolean hasSelectedRoute() {
        return selectedRoute != null;
    }

    public SelectableRouteAdapter(Activity activity, List<DelRute> routes, ListSelection onSelect) {
        super(activity, routes, onSelect);
    }
}
