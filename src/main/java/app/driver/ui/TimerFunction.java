/*
 * Supplies the retry delay for the send pipelines: every error handed to apply becomes a one-shot
 * timer.
 */
package app.driver.ui;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The retry delay of the send pipelines: {@code retryWhen(errors -> errors.flatMap(new TimerFunction(k)))}.
 */
public final class TimerFunction implements Function<Object, Observable<Long>> {
    /**
     * kind only picks a branch, and both branches build the same timer.
     */
    public final int kind;

    public TimerFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public Observable<Long> apply(Object o) {
        // Both kinds emit once after five seconds
        switch (kind) {
            case 0:
                TimeUnit timeUnit = TimeUnit.SECONDS;
                Scheduler scheduler = Schedulers.computation();
                Objects.requireNonNull(timeUnit, "unit is null");
                Objects.requireNonNull(scheduler, "scheduler is null");
                // Math.max(5L, 0L) evaluates to 5. The timer emits a single 0L on the computation
                // scheduler, and that emission makes retryWhen resubscribe. Each later error waits
                // another five seconds before the next retry.
                return Observable.timer(Math.max(5L, 0L), timeUnit, scheduler);
            default:
                TimeUnit unit = TimeUnit.SECONDS;
                Scheduler computation = Schedulers.computation();
                Objects.requireNonNull(unit, "unit is null");
                Objects.requireNonNull(computation, "scheduler is null");
                return Observable.timer(Math.max(5L, 0L), unit, computation);
        }
    }
}
