package ssd.android.delrute;

public enum  BeskedResultat {

    brtOK,
    brtINGEN_NYE_BESKEDER,
    brtINGEN_BESKED,
    brtFEJL;

    /**
     * Null or unknown text maps to brtOK rather than brtFEJL, so an unparsed result reads as
     * success.
     */
    public static BeskedResultat fromString(String beskedResultat) {
        if (beskedResultat != null) {
            for (BeskedResultat eleved : BeskedResultat.values()) {
                if (eleved.name().equalsIgnoreCase(beskedResultat.trim())) {
                    return eleved;
                }
            }
        }
        return brtOK;
    }

    public static String toString(BeskedResultat beskedResultat) {
        return beskedResultat.name();
    }
}
