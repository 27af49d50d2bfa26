package app.reactive;

import java.util.Objects;

import app.dynamite.compat.DynamiteSupport;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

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
            // A non-fatal failure is reported to RxJavaPlugins first, then rethrown wrapped in a
            // NullPointerException with the failure as its cause.
            DynamiteSupport.rethrowFatal(ex);
            RxJavaPlugins.onError(ex);
            NullPointerException npe = new NullPointerException("Actually not, but can't throw other exceptions due to RS");
            npe.initCause(ex);
            throw npe; // NOPMD
        }
    }

    public abstract void subscribeActual(Observer<? super T> observer);

}
