package app.reactive;

/**
 * A single abstract method, so a lambda can act as a source.
 */
@FunctionalInterface
public interface Subscribable<T> {

    /**
     * Subscribes the given observer to this source.
     * @param t the observer, not null
     */
    void subscribe(SingleObserver t);

}
