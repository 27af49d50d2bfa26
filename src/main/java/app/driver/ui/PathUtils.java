package app.driver.ui;

/**
 * String joins for the update download paths.
 */
public final class PathUtils {
    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    public static String combine(String a, String b) {
        return a + b;
    }
}
