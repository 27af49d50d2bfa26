/*
 * Message codes that arrive as text and are parsed by fromString, falling back to bffsUkendt. A
 * fixed array groups the start and end codes of sub-routes that have no transports, and isIn tests
 * whether a code belongs to such an array.
 */
package ssd.android.delrute;

public enum BeskedFraFS {

    bffsUkendt,
    bffsNormalBefordring,
    bffsNormalOpsamling,
    bffsNormalAflaesning,
    bffsRingTilCentral,
    bffsIngenKoerselDelRuteStart,
    bffsIngenKoerselDelRuteSlut,
    bffsUdKoerselDelRuteStart,
    bffsUdKoerselDelRuteSlut,
    bffsHjemKoerselDelRuteStart,
    bffsHjemKoerselDelRuteSlut,
    ;

    /**
     * Holds the six start and end codes; the bffsNormal codes, bffsRingTilCentral and bffsUkendt
     * are left out.
     */
    public static final BeskedFraFS[] delRuteTyperUdenBefordringer = {BeskedFraFS.bffsIngenKoerselDelRuteStart,
                                                                      BeskedFraFS.bffsIngenKoerselDelRuteSlut,
                                                                      BeskedFraFS.bffsUdKoerselDelRuteStart,
                                                                      BeskedFraFS.bffsUdKoerselDelRuteSlut,
                                                                      BeskedFraFS.bffsHjemKoerselDelRuteStart,
                                                                      BeskedFraFS.bffsHjemKoerselDelRuteSlut};

    /**
     * Trims the input and compares it ignoring case, so " BFFSNORMALOPSAMLING " gives
     * bffsNormalOpsamling. Null or unmatched text gives bffsUkendt, never null.
     */
    public static BeskedFraFS fromString(String beskedFraFS) {
        if (beskedFraFS != null) {
            for (BeskedFraFS besked : BeskedFraFS.values()) {
                if (besked.name().equalsIgnoreCase(beskedFraFS.trim())) {
                    return besked;
                }
            }
        }
        return bffsUkendt;
    }

    /**
     * A null code gives false, but a null array throws NullPointerException in the for-each loop.
     */
    public static boolean isIn(BeskedFraFS beskedFraFS, BeskedFraFS[] beskeder) {
        if (beskedFraFS != null) {
            for (BeskedFraFS besked : beskeder) {
                if (beskedFraFS.equals(besked)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String toString(BeskedFraFS beskedFraFS) {
        // Same as name(); a null argument throws NullPointerException.
        return beskedFraFS.name();
    }

}
