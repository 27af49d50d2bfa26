/*
 * Posted to a Handler or run directly, it casts target according to kind, so a mismatched target
 * fails with ClassCastException only when run. Every kind other than 8 and 9 is handled as the
 * route-list notify.
 */
package app.delivery.ui;

import android.view.View;

import java.util.Collections;

import app.data.checkin.BefordringComparator;
import app.data.checkin.BefordringList;

/**
 * A task chosen by kind: 8 enables and undims a view again, 9 sorts a stop list by time, 10
 * tells the route list's adapter that the list changed. Sorting does not notify; a caller that
 * posts kind 9 while an adapter is attached notifies through {@link ListUpdateTask} kind 1.
 */
public final class FlushTask implements Runnable {
    public final int kind;
    public final Object target;

    public FlushTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        switch (kind) {
            case 8: {
                View view = (View) target;
                view.setEnabled(true);
                // Alpha 1 undoes the 0.5 dimming set by the click that posted this task.
                view.setAlpha(1f);
                break;
            }
            case 9:
                Collections.sort((BefordringList) target, new BefordringComparator());
                break;
            default: {
                RouteList list = (RouteList) target;
                // With no adapter attached yet there is nothing to redraw, and the data change is
                // simply kept.
                if (list.adapter != null) {
                    list.adapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }
}
