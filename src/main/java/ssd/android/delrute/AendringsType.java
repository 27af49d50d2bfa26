/*
 * The kinds of change an AendringsBesked carries and parcels by name.
 */
package ssd.android.delrute;

public enum AendringsType {
    NyDelRute,
    NyBefordring,
    BefordringAflyst,
    NyTidPaaBefordring;

}
