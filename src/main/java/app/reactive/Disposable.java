/*
 * Single-method interface, so a lambda can serve as a Disposable.
 */
package app.reactive;

/** A resource or connection that can be disposed, for example to cancel a subscription. */
public interface Disposable {
    void dispose();
}
