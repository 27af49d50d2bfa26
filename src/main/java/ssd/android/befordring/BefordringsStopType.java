/*
 * Names the three kinds of stop and converts them to and from text: localized labels from string
 * resources for display, and the constant name for storage or transfer.
 */
package ssd.android.befordring;

import android.content.Context;

import ssd.android.R;

public enum BefordringsStopType {
    bstOp,
    bstAf,
    bstBefordring;

    public String toString(Context context) {
        switch (this) {
            case bstOp:
                return context.getString(R.string.bstOp);
            case bstAf:
                return context.getString(R.string.bstAf);
            default:
                return context.getString(R.string.bstBefordring);
        }
    }

    public static String toString(BefordringsStopType stopType) {
        return stopType.name();
    }

    /**
     * Matches ignoring case and surrounding spaces; null or an unknown name gives bstOp, whereas
     * the Befordring constructor starts at bstBefordring.
     */
    public static BefordringsStopType fromString(String stopTypeString) {
        if (stopTypeString != null) {
            for (BefordringsStopType stopType : BefordringsStopType.values()) {
                if (stopType.name().equalsIgnoreCase(stopTypeString.trim())) {
                    return stopType;
                }
            }
        }
        //assign default stop type opsamling
        return bstOp;
    }
}
