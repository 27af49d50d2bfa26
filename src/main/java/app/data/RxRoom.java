/*
 * Turns a Room query into an Observable that re-runs whenever the named tables change. An inner
 * Observable registers an invalidation observer on subscribe and emits one signal for the first
 * run and one for each invalidation. Each signal becomes one run of the callable on a scheduler
 * built from the database's query executor.
 */
package app.data;

import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;

import java.util.Set;
import java.util.concurrent.Callable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Watched query: runs the callable on the database's query executor once on subscribe and again
 * each time the invalidation tracker reports a change in one of the tables.
 */
public final class RxRoom {
    private RxRoom() {
    }

    public static <T> Observable<T> createObservable(final RoomDatabase database, final String[] tableNames,
                                                     final Callable<T> callable) {
        // Subscription, disposal and every query run use this one scheduler, so the callable never
        // runs on the subscribing thread.
        final Scheduler scheduler = Schedulers.from(database.getQueryExecutor());
        final Observable<Boolean> changes = Observable.create(emitter -> {
            final InvalidationTracker.Observer observer = new InvalidationTracker.Observer(tableNames) {
                @Override
                public void onInvalidated(Set<String> tables) {
                    emitter.onNext(Boolean.TRUE);
                }
            };
            database.getInvalidationTracker().addObserver(observer);
            // Disposing the stream unregisters the observer, so no signals arrive after disposal.
            emitter.setDisposable(Disposable.fromAction(
                    () -> database.getInvalidationTracker().removeObserver(observer)));
            // This first signal runs the query once at subscribe time, before any table has
            // changed.
            emitter.onNext(Boolean.TRUE);
        });
        // If the callable returns null, Maybe.fromCallable completes empty, so that run emits
        // nothing instead of failing.
        return changes.subscribeOn(scheduler).unsubscribeOn(scheduler).observeOn(scheduler)
                .flatMapMaybe(changed -> Maybe.fromCallable(callable));
    }
}
