/*
 * Non-instantiable holder for the wrapper types that Notification tells apart with instanceof;
 * here that is only the error wrapper.
 */
package app.reactive;

/** Values carried by notifications that are not plain items. */
public final class NotificationLite {
    private NotificationLite() {
    }

    /** Wraps the error of an onError notification. */
    public static final class ErrorNotification {
        public final Throwable error;

        public ErrorNotification(Throwable error) {
            this.error = error;
        }
    }
}
