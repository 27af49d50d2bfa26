package ssd.android.befordring;

public enum BefordringsStatus {
    bsBefordret,
    bsAfbestilt,
    bsForgaeves;

    /**
     * Matching ignores case and surrounding whitespace, so " bsafbestilt " parses as bsAfbestilt.
     */
    public static BefordringsStatus fromString(String iString) {
        if (iString != null) {
            for (BefordringsStatus stat : BefordringsStatus.values()) {
                if (stat.name().equalsIgnoreCase(iString.trim())) {
                    return stat;
                }
            }
        }
        //Default befordring status is bsBefordret as default if none is given!!! or nothing matches!!!
        return bsBefordret;
    }

    public static String toString(CancelReasonType aCancelReason) {
        return aCancelReason.name();
    }
}
