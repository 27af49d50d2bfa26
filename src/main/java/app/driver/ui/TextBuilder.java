package app.driver.ui;

/**
 * Starts an error text from three parts; the caller appends the rest.
 */
public final class TextBuilder {
    public static StringBuilder build(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }
}
