/*
 * Orders Befordring objects by tidspunkt, and breaks a tie only for two stops at the same non-null
 * latitude and longitude, comparing destination, gade, husnr and postnr in turn.
 */
package app.data.checkin;

import java.util.Comparator;

import ssd.android.befordring.Befordring;

public final class BefordringComparator implements Comparator {
    @Override
    public int compare(Object objA, Object objB) {
        // This is a raw Comparator, so any argument that is not a Befordring fails here with
        // ClassCastException.
        Befordring a = (Befordring)objA;
        Befordring b = (Befordring)objB;

        int compare = a.getTidspunkt().compareTo(b.getTidspunkt());
        // Equal times with different or missing coordinates leave compare at 0, so such stops
        // count as equal.
        if (compare == 0 && a.getLatitude() != null && a.getLongitude() != null &&
                b.getLatitude() != null && b.getLongitude() != null &&
                a.getLatitude().equals(b.getLatitude()) &&
                a.getLongitude().equals(b.getLongitude())) {
            compare = a.getDestination().compareTo(b.getDestination());
            if (compare == 0) {
                compare = a.getGade().compareTo(b.getGade());
            }
            if (compare == 0) {
                compare = a.getHusnr().compareTo(b.getHusnr());
            }
            if (compare == 0) {
                compare = a.getPostnr().compareTo(b.getPostnr());
            }
        }

        return compare;
    }
}
