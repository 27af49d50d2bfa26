/*
 * Checked exception that carries a message and a cause when fetching settings fails.
 */
package app.driver.ui;

public final class ConfigException extends Exception {
    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
