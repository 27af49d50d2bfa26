/*
 * Lists the reasons a pickup can fail and turns each into text in three forms: a short label, a
 * long explanation and an abbreviation, all from string resources, plus the plain constant name
 * for parsing and storage. crUkendt means no reason and gives empty text in every display form.
 * crAndet stands for free text held elsewhere and so has no long explanation.
 */
package ssd.android.befordring;

import android.content.Context;

import ssd.android.R;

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

    /**
     * Short label, used in parentheses in Befordring's HTML response; only crUkendt has no case
     * and falls through to empty text.
     */
    public String toString(Context context) {
        switch (this) {
            case crIngenHjemme: return context.getString(R.string.crIngenHjemme);
            case crAflystTlf: return context.getString(R.string.crAflystTlf);
            case crVilEjMed: return context.getString(R.string.crVilEjMed);
            case crGlemtAfbestilling: return context.getString(R.string.crGlemtAfbestilling);
            case crIkkeKlar: return context.getString(R.string.crIkkeKlar);
            case crBorgerIndlagt: return context.getString(R.string.crBorgerIndlagt);
            case crSyg: return context.getString(R.string.crSyg);
            case crAndet: return context.getString(R.string.crAndet);
        }
        return "";
    }

    /**
     * crAndet and crUkendt have no case and return empty text, which is why Befordring shows its
     * own free-text reason for crAndet.
     */
    public String toLongString(Context context) {
        switch (this) {
            case crIngenHjemme: return context.getString(R.string.crIngenHjemme_lang);
            case crAflystTlf: return context.getString(R.string.crAflystTlf_lang);
            case crVilEjMed: return context.getString(R.string.crVilEjMed_lang);
            case crGlemtAfbestilling: return context.getString(R.string.crGlemtAfbestilling_lang);
            case crIkkeKlar: return context.getString(R.string.crIkkeKlar_lang);
            case crBorgerIndlagt: return context.getString(R.string.crBorgerIndlagt_lang);
            case crSyg: return context.getString(R.string.crSyg_lang);
        }
        return "";
    }

    public static String toString(CancelReasonType cancelReason) {
        return cancelReason.name();
    }

    /**
     * Matches ignoring case after trimming; null or unmatched text yields crUkendt.
     */
    public static CancelReasonType fromString(String text) {
        if (text != null) {
            for (CancelReasonType cancelReason : CancelReasonType.values()) {
                if (cancelReason.name().equalsIgnoreCase(text.trim())) {
                    return cancelReason;
                }
            }
        }
        return crUkendt;
    }

    /**
     * Same as toString except crSyg, which uses its short resource.
     */
    public String toForkortelse(Context context) {
        switch (this) {
            case crIngenHjemme: return context.getString(R.string.crIngenHjemme);
            case crAflystTlf: return context.getString(R.string.crAflystTlf);
            case crVilEjMed: return context.getString(R.string.crVilEjMed);
            case crGlemtAfbestilling: return context.getString(R.string.crGlemtAfbestilling);
            case crIkkeKlar: return context.getString(R.string.crIkkeKlar);
            case crBorgerIndlagt: return context.getString(R.string.crBorgerIndlagt);
            case crAndet: return context.getString(R.string.crAndet);
            case crSyg: return context.getString(R.string.crSyg_kort);
        }
        return "";
    }
}
