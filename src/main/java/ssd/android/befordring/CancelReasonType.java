package ssd.android.befordring;

import android.content.Context;

/**
 * crUkendt has no case in any text method below, so it always renders as an empty string.
 */
public enum CancelReasonType {
    crUkendt,
    crIngenHjemme,
    crAflystTlf,
    crVilEjMed,
    crGlemtAfbestilling,
    crIkkeKlar,
    crBorgerIndlagt,
    crSyg,
    crAndet;

    public String toString(Context context) {
        switch (this) {
            case crIngenHjemme: return context.getString(2131755162);
            case crAflystTlf: return context.getString(2131755155);
            case crVilEjMed: return context.getString(2131755153);
            case crGlemtAfbestilling: return context.getString(2131755151);
            case crIkkeKlar: return context.getString(2131755158);
            case crBorgerIndlagt: return context.getString(2131755160);
            case crSyg: return context.getString(2131755164);
            case crAndet: return context.getString(2131755157);
        }
        return "";
    }

    /**
     * crAndet has no long text here and gets an empty string, which is why Befordring shows its
     * free-text reason instead.
     */
    public String toLongString(Context context) {
        switch (this) {
            case crIngenHjemme: return context.getString(2131755163);
            case crAflystTlf: return context.getString(2131755156);
            case crVilEjMed: return context.getString(2131755154);
            case crGlemtAfbestilling: return context.getString(2131755152);
            case crIkkeKlar: return context.getString(2131755159);
            case crBorgerIndlagt: return context.getString(2131755161);
            case crSyg: return context.getString(2131755166);
        }
        return "";
    }

    public static String toString(CancelReasonType aCancelReason) {
        return aCancelReason.name();
    }

    /**
     * Matching ignores case and surrounding whitespace. Null or unmatched input gives crUkendt,
     * the same default Befordring starts with.
     */
    public static CancelReasonType fromString(String iString) {
        if (iString != null) {
            for (CancelReasonType cancelReason : CancelReasonType.values()) {
                if (cancelReason.name().equalsIgnoreCase(iString.trim())) {
                    return cancelReason;
                }
            }
        }
        return crUkendt;
    }

    /**
     * This matches toString for every reason except crSyg, which reads a different resource. A
     * constant added without a case returns an empty string.
     */
    public String toForkortelse(Context context) {
        switch (this) {
            case crIngenHjemme: return context.getString(2131755162);
            case crAflystTlf: return context.getString(2131755155);
            case crVilEjMed: return context.getString(2131755153);
            case crGlemtAfbestilling: return context.getString(2131755151);
            case crIkkeKlar: return context.getString(2131755158);
            case crBorgerIndlagt: return context.getString(2131755160);
            case crAndet: return context.getString(2131755157);
            case crSyg: return context.getString(2131755165);
        }
        return "";
    }
}
