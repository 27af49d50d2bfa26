package app.reactive;

/**
 * Provides a mechanism for receiving push-based notifications.
 *
 * @param <T>
 *            the value type
 */
public interface Observer<T> {
    /**
     * Provides the Observer with the means of cancelling the connection with the source.
     * @param disposable
     *            the resource whose {@link Disposable#dispose()} can be called anytime.
     */
    void onSubscribe(Disposable disposable);

    /**
     * Provides the Observer with a new item to observe.
     *
     * @param value
     *            the item emitted by the source
     */
    void onNext(T value);

    /**
     * Notifies the Observer that the source has experienced an error condition.
     *
     * @param throwable
     *            the exception encountered by the source
     */
    void onError(Throwable throwable);

    /**
     * Notifies the Observer that the source has finished sending push-based notifications.
     */
    void onComplete();
}
