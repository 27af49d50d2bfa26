package app.reactive;

/**
 * Provides a mechanism for receiving push-based notification of a single value
 * or error.
 *
 * @param <T> the value type received
 */
public interface SingleObserver<T> {
    /**
     * Provides the SingleObserver with a resource it can use to
     * disconnect from upstream.
     * @param disposable the resource
     */
    void onSubscribe(Disposable disposable);

    /**
     * Notifies the SingleObserver with a single item.
     * @param value the item emitted by the source
     */
    void onSuccess(T value);

    /**
     * Notifies the SingleObserver that the source has experienced an error condition.
     * @param e the exception encountered by the source
     */
    void onError(Throwable e);
}
