package app.reactive;

/** A resource or connection that can be released, for example to cancel a subscription. */
public interface Releasable {
    void release();
}
