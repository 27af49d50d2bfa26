/*
 * The arguments stay in natural order, so earlier times sort first.
 */
package ssd.android.historik;

import java.util.Comparator;

import ssd.android.delrute.AendringsBesked;

/**
 * Orders change messages by time, oldest first.
 */
public final class HistorikReverseOrderComparator implements Comparator<AendringsBesked> {
    @Override
    public int compare(AendringsBesked a, AendringsBesked b) {
        return a.getTidspunkt().compareTo(b.getTidspunkt());
    }
}
