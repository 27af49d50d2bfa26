/*
 * Ordinals run from 0 to 3 in declaration order, so reordering the constants changes any
 * ordinal-based use.
 */
package ssd.android.preferences;

/**
 * Type of the value of a setting sent by the server (config item "DataType"); it names the item
 * field that holds the value (BooleanValue, StringValue, IntegerValue, FloatValue).
 */
public enum DataType {
    dtBoolean,
    dtString,
    dtInteger,
    dtFloat
}
