/*
 * Keeps DelRute objects as an observable list that posts UI work to the main thread once an
 * adapter is attached. It re-sorts routes by time while keeping the adapter's selected route, and
 * it marks routes removed through its iterator as deleted.
 */
package app.delivery.ui;

import java.util.Collections;
import java.util.Iterator;

import ssd.android.delrute.DelRute;

public final class RouteList extends ObservableList<DelRute, SelectableRouteAdapter> {
    public static final int NO_INDEX = 0;

    @Override
    public final void onListChanged() {
        // With no adapter nothing is posted, so changes made before attachment produce no UI work.
        if(adapter != null) {
            uiHandler.post(new FlushTask(10, this));
        }
    }

    public final void restoreSelection() {
        DelRute selection = null;
        if(adapter != null) {
            selection = adapter.selectedRoute;
        }

        Runnable task = () -> Collections.sort(this, new RouteTimeComparator());

        // With an adapter the sort is posted to the UI thread; without one it runs at once on the
        // calling thread.
        if(adapter != null) {
            uiHandler.post(new ListUpdateTask(this, 1, task));
        } else {
            task.run();
        }

        // The previous route is looked up again in the adapter; if getPosition returns -1, both
        // selectedIndex and selectedRoute are cleared.
        if(adapter != null && selection != null) {
            adapter.selectedIndex = adapter.getPosition(selection);
            if(adapter.selectedIndex == -1) {
                adapter.selectedIndex = -1;
                adapter.selectedRoute = null;
            } else {
                adapter.selectedRoute = selection;
            }
        }
    }

    @Override
    public final Iterator<DelRute> iterator() {
        final Iterator<DelRute> it = super.iterator();
        // Inherited bulk methods that remove through iterator(), such as removeAll, therefore also
        // go through RouteIterator.remove and mark routes deleted.
        return new RouteIterator(it);
    }

    public final class RouteIterator implements Iterator {
        public final Iterator<DelRute> delegate;

        public DelRute lastReturned;

        public RouteIterator(Iterator<DelRute> delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean hasNext() {
            return delegate.hasNext();
        }

        @Override
        public Object next() {
            return (lastReturned = delegate.next());
        }

        @Override
        public void remove() {
            // delegate.remove bypasses the overridden remove methods, so the notification is sent
            // explicitly below.
            delegate.remove();
            lastReturned.setDeleted(true);

            // Detta delrute blev også valgt, nu bliver intet valgt
            if(adapter != null) {
                DelRute selected = adapter.selectedRoute;
                // A null selection is treated as id -1.
                if((selected == null ? -1 : selected.getId()) == lastReturned.getId()) {
                    adapter.selectedIndex = -1;
                    adapter.selectedRoute = null;
                }
            }

            onListChanged();

            lastReturned = null;
        }
    }
}
