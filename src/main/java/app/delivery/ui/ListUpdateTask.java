/*
 * The two operands are untyped, and their types depend on kind. For kind 1, first is an
 * ObservableList and second a Runnable; for any other kind, first is a PreviewActivity and second
 * a RouteList.
 */
package app.delivery.ui;

import ssd.android.preview.PreviewActivity;

/**
 * A task chosen by kind. 1: runs a task on a list (such as a sort) and then tells the list's
 * adapter, if any, that the list changed. 2: shows a loaded route list on the preview screen;
 * it must run on the main thread.
 */
public final class ListUpdateTask implements Runnable {
    public final Object first;
    public final int kind;
    public final Object second;

    public ListUpdateTask(Object first, int kind, Object second) {
        this.first = first;
        this.kind = kind;
        this.second = second;
    }

    @Override
    public void run() {
        // Any kind other than 1 takes the preview branch.
        if (kind == 1) {
            ObservableList<?, ?> list = (ObservableList<?, ?>) first;
            ((Runnable) second).run();
            // The wrapped task runs first, so the adapter redraws with its result. With no
            // adapter, only the data changes.
            if (list.adapter != null) {
                list.adapter.notifyDataSetChanged();
            }
        } else {
            ((PreviewActivity) first).showRoutes((RouteList) second);
        }
    }
}
