package ssd.android.befordring;

public enum BefordringsStatus {
    bsBefordret,
    bsAfbestilt,
    bsForgaeves;

    /**
     * Matching ignores case and surrounding whitespace, so " bsafbestilt " parses as bsAfbestilt.
     */
    public static BefordringsStatus fromString(String text) {
        if (text != null) {
            for (BefordringsStatus status : BefordringsStatus.values()) {
                if (status.name().equalsIgnoreCase(text.trim())) {
                    return status;
                }
            }
        }
        //Default befordring status is bsBefordret as default if none is given!!! or nothing matches!!!
        return bsBefordret;
    }

    public static String toString(CancelReasonType cancelReason) {
        return cancelReason.name();
    }
}
