/*
 * Declaration order gives ctDefault ordinal 0 and ctLocked ordinal 1.
 */
package ssd.android.preferences;

/**
 * How a setting sent by the server applies (config item "ConfigType"): ctLocked sets the value and
 * locks it; ctDefault only changes the default.
 */
public enum ConfigKind {
    ctDefault,
    ctLocked
}
