/*
 * Holds five constant arrays of attribute ids, one for each styled element named by a field, with
 * no behaviour of its own. Any code that indexes into an array depends on each id keeping its
 * position, so inserting or reordering an id shifts every later index.
 */
package app.ui.styleable;

/**
 * Every array is in ascending numeric order. The arrays are public and mutable, and
 * colorStateListItemAttrs and gradientColorItemAttrs share their first id.
 */
public final class StyleableAttrs {
    public static final int[] colorStateListItemAttrs = {
            16843173,
            16843551,
            16844359,
            2130903083,
            2130903621
    };
    /**
     * Seven consecutive ids, so position i holds the first id plus i.
     */
    public static final int[] fontFamilyAttrs = new int[] {
            2130903525,
            2130903526,
            2130903527,
            2130903528,
            2130903529,
            2130903530,
            2130903531
    };
    public static final int[] fontFamilyFontAttrs = {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130903523,
            2130903532,
            2130903533,
            2130903534,
            2130904170
    };
    public static final int[] gradientColorAttrs = {
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
    };
    public static final int[] gradientColorItemAttrs = new int[] {
            16843173,
            16844052
    };
}
