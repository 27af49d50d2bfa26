/*
 * Base for single-value sources. subscribe is final and sends every subscriber to subscribeActual,
 * wrapping what it throws.
 */
package app.reactive;

import app.dynamite.compat.DynamiteSupport;

public abstract class Single<T> implements SingleSource<T> {

    @Override
    public final void subscribe(SingleObserver observer) {
        // NullPointerExceptions pass through as they are; other non-fatal failures are rethrown as
        // one with the original as cause.
        try {
            subscribeActual(observer);
        } catch (NullPointerException ex) {
            throw ex;
        } catch (Throwable t) {
            // rethrowFatal runs before the wrap, so anything it rethrows escapes unwrapped.
            DynamiteSupport.rethrowFatal(t);
            NullPointerException e = new NullPointerException("subscribeActual failed");
            e.initCause(t);
            throw e;
        }
    }

    /**
     * Subclasses do the subscription work here, and subscribe wraps any failure from it.
     */
    public abstract void subscribeActual(SingleObserver observer);

}
