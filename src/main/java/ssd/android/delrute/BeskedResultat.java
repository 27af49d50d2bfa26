/*
 * Result codes for a message exchange; fromString matches trimmed text ignoring case.
 */
package ssd.android.delrute;

public enum  BeskedResultat {

    brtOK,
    brtINGEN_NYE_BESKEDER,
    brtINGEN_BESKED,
    brtFEJL;

    public static BeskedResultat fromString(String beskedResultat) {
        if (beskedResultat != null) {
            for (BeskedResultat resultat : BeskedResultat.values()) {
                if (resultat.name().equalsIgnoreCase(beskedResultat.trim())) {
                    return resultat;
                }
            }
        }
        // Null or unknown text falls back to brtOK, not to brtFEJL.
        return brtOK;
    }

    public static String toString(BeskedResultat beskedResultat) {
        return beskedResultat.name();
    }
}
