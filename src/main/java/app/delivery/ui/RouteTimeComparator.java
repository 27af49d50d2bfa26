/*
 * Orders DelRute objects by the time of the first entry of getBefordringer(), with the time of the
 * last entry breaking ties; if either route has no entries, the two compare as equal.
 */
package app.delivery.ui;

import java.util.Comparator;

import ssd.android.delrute.DelRute;

public final class RouteTimeComparator implements Comparator<DelRute> {
    @Override
    public int compare(DelRute o1, DelRute o2) {
        int result = 0;
        if(!o1.getBefordringer().isEmpty() && !o2.getBefordringer().isEmpty()) {
            result = o1.getBefordringer().getFirst().getTidspunkt().compareTo(o2.getBefordringer().getFirst().getTidspunkt());
            if(result == 0) {
                result = o1.getBefordringer().getLast().getTidspunkt().compareTo(o2.getBefordringer().getLast().getTidspunkt());
            }
        }
        return result;
    }
}
