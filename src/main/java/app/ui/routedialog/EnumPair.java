/*
 * Pairs a display label with an enum value, and only the two-argument constructor is usable.
 */
package app.ui.routedialog;

import android.util.Pair;

public final class EnumPair<T extends Enum<T>> extends Pair<String, T> {

    public EnumPair() {
        super(null, null);
        // Always fails; use the two-argument constructor
        throw new NullPointerException();
    }

    public EnumPair(String first, T second) {
        super(first, second);
    }

    /**
     * Rendering by toString shows only the label, never the enum value.
     */
    @Override
    public String toString() {
        return this.first;
    }

}
