package app.reactive;

/** Observer for a stream that signals completion or error, but does not emit values. */
public interface CompletableObserver {

    /**
     * Provides the {@code CompletableObserver} with a new {@link Disposable} resource.
     * @param disposable the resource to release to cancel the connection.
     */
    void onSubscribe(Disposable disposable);

    /**
     * Signals the {@code CompletableObserver} that the source has finished sending notifications.
     */
    void onComplete();

    /**
     * Signals the {@code CompletableObserver} that the source has experienced an error condition.
     * @param e the exception encountered by the source
     */
    void onError(Throwable e);

}
