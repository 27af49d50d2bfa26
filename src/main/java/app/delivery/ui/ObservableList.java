/*
 * Extends LinkedList so that each overridden mutating method calls onListChanged after a change,
 * which lets subclasses push updates to their ArrayAdapter. Methods that report success notify
 * only when they return true, and clear sends nothing for an empty list. Notification runs
 * synchronously on the thread that made the change. All the overrides are final, so a subclass
 * customises only onListChanged.
 */
package app.delivery.ui;

import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;

import java.util.Collection;
import java.util.LinkedList;

/**
 * A {@link java.util.LinkedList} that notifies a backing {@link ArrayAdapter} to update the UI.
 *
 * @param <T> The item type of the list.
 * @param <U> The type of the backing adapter.
 */
public abstract class ObservableList<T, U extends ArrayAdapter<T>> extends LinkedList<T> {
    /**
     * Bound to the main looper, so work posted through it runs on the UI thread no matter which
     * thread changes the list.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until assigned; RouteList checks for null before using it.
     */
    public U adapter;

    /**
     * Called after each successful change, on the thread that made it.
     */
    public abstract void onListChanged();

    @Override
    public final boolean add(T element) {
        boolean result = super.add(element);
        if(result) {
            onListChanged();
        }
        return result;
    }

    @Override
    public final void add(int index, T element) {
        super.add(index, element);
        onListChanged();
    }

    @Override
    public final boolean addAll(Collection<? extends T> c) {
        // Calls the indexed super form directly, because LinkedList.addAll(c) delegates to
        // addAll(size, c), which is overridden here and would notify a second time.
        boolean result = super.addAll(size(), c);
        if(result) {
            onListChanged();
        }
        return result;
    }

    @Override
    public final boolean addAll(int index, Collection<? extends T> c) {
        boolean result = super.addAll(index, c);
        if(result) {
            onListChanged();
        }
        return result;
    }

    @Override
    public final void addFirst(T element) {
        super.addFirst(element);
        onListChanged();
    }

    @Override
    public final void addLast(T element) {
        super.addLast(element);
        onListChanged();
    }

    @Override
    public final void clear() {
        if(!isEmpty()) {
            super.clear();
            onListChanged();
        }
    }

    @Override
    public final T remove() {
        // Throws NoSuchElementException on an empty list, as LinkedList.remove() does.
        T result = super.removeFirst();
        onListChanged();
        return result;
    }

    @Override
    public final T remove(int index) {
        T result = super.remove(index);
        onListChanged();
        return result;
    }

    @Override
    public final boolean remove(Object object) {
        boolean result = super.remove(object);
        if(result) {
            onListChanged();
        }
        return result;
    }

    @Override
    public final boolean removeAll(Collection<?> collection) {
        boolean result = super.removeAll(collection);
        if(result) {
            onListChanged();
        }
        return result;
    }

    @Override
    public final T removeFirst() {
        T result = super.removeFirst();
        onListChanged();
        return result;
    }

    @Override
    public final boolean removeFirstOccurrence(Object o) {
        // LinkedList.remove(Object) already removes the first occurrence, so it meets
        // removeFirstOccurrence's contract.
        boolean result = super.remove(o);
        if(result) {
            onListChanged();
        }
        return result;
    }

    @Override
    public final T removeLast() {
        T result = super.removeLast();
        onListChanged();
        return result;
    }

    @Override
    public final boolean removeLastOccurrence(Object o) {
        boolean result = super.removeLastOccurrence(o);
        if(result) {
            onListChanged();
        }
        return result;
    }

    @Override
    public final T set(int index, T element) {
        T result = super.set(index, element);
        onListChanged();
        return result;
    }

    // An empty list returns null from the poll methods and sends no notification.
    @Override
    public final T poll() {
        // The overridden removeFirst sends the single notification.
        return isEmpty() ? null : removeFirst();
    }

    @Override
    public final T pollFirst() {
        return isEmpty() ? null : removeFirst();
    }

    @Override
    public final T pollLast() {
        return isEmpty() ? null : removeLast();
    }

    @Override
    public final void removeRange(int fromIndex, int toIndex) {
        get(fromIndex); // Throws if fromIndex is out of range
        // An empty range such as 2..2 removes nothing but still notifies.
        super.removeRange(fromIndex, toIndex);
        onListChanged();
    }
}
