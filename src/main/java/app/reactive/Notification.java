/*
 * Wraps one stream event in a single value field and tells the kind apart by that value: null is
 * completion, an ErrorNotification is an error, and anything else is an item. equals, hashCode and
 * toString all follow this rule, so the kind is never stored separately.
 */
package app.reactive;

import java.util.Objects;

public final class Notification<T> {

    /**
     * equals compares only values, so any notification holding null equals this shared instance.
     */
    public static final Notification<Object> COMPLETE = new Notification<>(null);

    /**
     * Typed Object rather than T, so the same field can also hold an ErrorNotification.
     */
    public final Object value;

    /**
     * Constructs a notification of an onNext, onError or onComplete event.
     * @param value
     *          for onComplete this should be null; for onError this should be the
     *          {@link NotificationLite.ErrorNotification}; for onNext this should be the emitted value
     */
    public Notification(Object value) {
        this.value = value;
    }

    @Override
    public final boolean equals(Object obj) {
        // Equality is by carried value alone, so two onNext notifications with equal values are
        // equal.
        return (obj instanceof Notification) && Objects.equals(value, ((Notification<?>) obj).value);
    }

    @Override
    public final int hashCode() {
        // Matches equals, so the complete notification hashes to 0.
        return value != null ? value.hashCode() : 0;
    }

    @Override
    public final String toString() {
        // A null value is always read as onComplete.
        if (value == null) {
            return "OnCompleteNotification";
        } else {
            if (value instanceof NotificationLite.ErrorNotification) {
                NotificationLite.ErrorNotification error = (NotificationLite.ErrorNotification) value;
                return "OnErrorNotification[" + error.error + "]";
            }
            // For example, an item 5 prints OnNextNotification[5]; the error check comes first, so
            // an ErrorNotification item prints as an error.
            return "OnNextNotification[" + value + "]";
        }
    }

}
