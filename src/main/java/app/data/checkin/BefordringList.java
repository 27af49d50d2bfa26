/*
 * Holds the stops shown by a StopListAdapter and repaints the adapter on the UI handler after each
 * change. Iteration goes through DeletingIterator, so removing a stop with Iterator.remove also
 * flags it deleted and triggers a repaint.
 */
package app.data.checkin;

import java.util.Iterator;

import ssd.android.befordring.Befordring;
import app.delivery.ui.ObservableList;
import app.delivery.ui.StopListAdapter;

public final class BefordringList extends ObservableList<Befordring, StopListAdapter> {
    public static final int DEFAULT_STATE = 0;

    @Override
    public void onListChanged() {
        if (adapter != null) {
            // The adapter is taken now: initAdapter may detach it before the posted task runs.
            final StopListAdapter target = adapter;
            // Posting keeps notifyDataSetChanged on the UI handler's thread, whatever thread
            // changed the list.
            uiHandler.post(() -> {
                target.notifyDataSetChanged();
            });
        }
    }

    @Override
    public Iterator<Befordring> iterator() {
        return new DeletingIterator(super.iterator());
    }

    // Marks removed entries as deleted and notifies listeners of the change.
    public final class DeletingIterator implements Iterator<Befordring> {
        public final Iterator<Befordring> delegate;
        public Befordring current;
        public DeletingIterator(Iterator<Befordring> delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean hasNext() {
            return delegate.hasNext();
        }

        @Override
        public Befordring next() {
            current = delegate.next();
            return current;
        }

        @Override
        public void remove() {
            // The underlying removal comes first, so if it throws, the stop is neither flagged nor
            // announced.
            delegate.remove();
            current.setDeleted(true);
            onListChanged();
            // Cleared so the iterator no longer refers to the removed stop.
            current = null;
        }
    }
}
