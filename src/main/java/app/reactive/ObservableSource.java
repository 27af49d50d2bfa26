package app.reactive;

/**
 * Represents a basic, non-backpressured data source that can be subscribed to by {@link Observer}s.
 *
 * @param <T> the type of items emitted
 */
@FunctionalInterface
public interface ObservableSource<T> {

    /**
     * Subscribes the given {@link Observer} to this {@link ObservableSource} instance.
     * @param observer the {@code Observer} to subscribe
     */
    void subscribe(Observer<? super T> observer);

}
