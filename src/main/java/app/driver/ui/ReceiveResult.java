/*
 * Plain enum with four constants and no fields; ordinals follow declaration order.
 */
package app.driver.ui;

/**
 * state of the last receive pass from FS, shown by the status image of the main activity
 */
public enum ReceiveResult {
    BeskedModtaget,
    FejlBeskedModtaget,
    IngenBeskedModtaget,
    FatalFejl
}
