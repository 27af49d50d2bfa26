/*
 * Swapping the arguments reverses the natural time order, so later times sort first.
 */
package ssd.android.historik;

import java.util.Comparator;

import ssd.android.delrute.AendringsBesked;

/**
 * Orders change messages by time, newest first, as the history screen shows them.
 */
public final class HistorikOrderComparator implements Comparator<AendringsBesked> {
    @Override
    public int compare(AendringsBesked a, AendringsBesked b) {
        return b.getTidspunkt().compareTo(a.getTidspunkt());
    }
}
