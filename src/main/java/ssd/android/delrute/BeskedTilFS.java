/*
 * Message codes that are sent as text: the static toString gives the constant name, and fromString
 * parses trimmed text ignoring case. The two instance methods map each code to a localized string
 * resource. toLongString differs only for btfsAflaesningUventet and btfsOpsamlingForgaeves, which
 * use their _lang resources.
 */
package ssd.android.delrute;

import android.content.Context;

import ssd.android.R;

public enum BeskedTilFS {
    btfsUkendt,
    btfsRingTilChauffoer,
    btfsOpsamlingOK,
    btfsOpsamlingForgaeves,
    btfsOpsamlingIngenHjemme,
    btfsAflaesningOK,
    btfsAflaesningUventet,
    btfsCheckInd,
    btfsCheckUd;

    public String toString(Context context) {
        int id;
        switch (this) {
            case btfsAflaesningOK: id = R.string.btfsAflaesningOK; break;
            case btfsOpsamlingOK: id = R.string.btfsOpsamlingOK; break;
            case btfsAflaesningUventet: id = R.string.btfsAflaesningUventet; break;
            case btfsOpsamlingForgaeves: id = R.string.btfsOpsamlingForgaeves; break;
            case btfsOpsamlingIngenHjemme: id = R.string.btfsOpsamlingIngenHjemme; break;
            case btfsCheckInd: id = R.string.btfsCheckInd; break;
            case btfsCheckUd: id = R.string.btfsCheckUd; break;
            case btfsRingTilChauffoer: id = R.string.btfsRingTilChauffoer; break;
            // Only btfsUkendt reaches this branch; id 0 makes the method return an empty string
            // instead of calling getString.
            default: id = 0; break;
        }
        // Resource ids generated by Android are positive, so only the zero set above is skipped.
        return id>0? context.getString(id): "";
    }

    /**
     * Gives the transport name, not the localized text that the instance method returns.
     */
    public static String toString(BeskedTilFS beskedTilFS) {
        return beskedTilFS.name();
    }

    public static BeskedTilFS fromString(String beskedTilFS) {
        if (beskedTilFS != null) {
            for (BeskedTilFS besked : BeskedTilFS.values()) {
                if (besked.name().equalsIgnoreCase(beskedTilFS.trim())) {
                    return besked;
                }
            }
        }
        // Null or unmatched text gives btfsUkendt, never null.
        return btfsUkendt;
    }

    public String toLongString(Context context) {
        int id;
        switch (this) {
            // Returns the same empty text that toString(Context) gives for this code.
            case btfsUkendt: return "";
            case btfsAflaesningOK: id = R.string.btfsAflaesningOK; break;
            case btfsOpsamlingOK: id = R.string.btfsOpsamlingOK; break;
            case btfsAflaesningUventet: id = R.string.btfsAflaesningUventet_lang; break;
            case btfsOpsamlingForgaeves: id = R.string.btfsOpsamlingForgaeves_lang; break;
            case btfsOpsamlingIngenHjemme: id = R.string.btfsOpsamlingIngenHjemme; break;
            case btfsCheckInd: id = R.string.btfsCheckInd; break;
            case btfsCheckUd: id = R.string.btfsCheckUd; break;
            case btfsRingTilChauffoer: id = R.string.btfsRingTilChauffoer; break;
            // Every current constant has its own case, so this branch runs only for a constant
            // added without one, and returns its plain name.
            default: return toString();
        }
        return context.getString(id);
    }
}
