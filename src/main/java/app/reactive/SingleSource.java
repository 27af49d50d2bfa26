package app.reactive;

/**
 * A single abstract method, so a lambda can act as a source.
 */
@FunctionalInterface
public interface SingleSource<T> {

    /**
     * Subscribes the given observer to this source.
     * @param observer the observer, not null
     */
    void subscribe(SingleObserver observer);

}
