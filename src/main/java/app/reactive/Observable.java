package app.reactive;

import java.util.Objects;

import functions.ValueSupplier;
import operators.EmptyObservable;
import operators.ObservableFromSource;
import operators.SingleValueObservable;
import plugins.ErrorHooks;
import support.Checks;
import app.driver.ui.TimerFunction;

public abstract class Observable<T> implements ObservableSource<T> {

    @Override
    public final void subscribe(Observer<? super T> observer) {
        // Rejected before subscribeActual runs, so implementations never see a null observer.
        Objects.requireNonNull(observer, "observer is null");
        try {
            subscribeActual(observer);
        } catch (NullPointerException ex) { // NOPMD
            throw ex;
        } catch (Throwable ex) { // NOPMD
            // A non-fatal failure is reported to ErrorHooks first, then rethrown wrapped in a
            // NullPointerException with the failure as its cause.
            Checks.throwIfFatal(ex);
            ErrorHooks.onError(ex);
            NullPointerException npe = new NullPointerException("Actually not, but can't throw other exceptions due to RS");
            npe.initCause(ex);
            throw npe; // NOPMD
        }
    }

    public abstract void subscribeActual(Observer<? super T> observer);

    public final Observable observeOn(TimerFunction scheduler) throws Exception {
        final int max = Integer.MAX_VALUE;
        final int prefetch = Buffers.bufferSize;
        Checks.requirePositive("maxConcurrency", max);
        Checks.requirePositive("bufferSize", prefetch);
        // A source that supplies its value directly is resolved now. Null gives the empty
        // observable and anything else a single-value observable. get() may throw, which is why
        // this method declares Exception.
        if (this instanceof ValueSupplier) {
            Object v = ((ValueSupplier) this).get();
            if (v == null) {
                return EmptyObservable.INSTANCE;
            }
            return new SingleValueObservable<>(scheduler, v);
        }
        return new ObservableFromSource<>(this, scheduler, prefetch);
    }

}
