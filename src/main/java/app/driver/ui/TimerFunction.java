package app.driver.ui;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import functions.Function;
import schedulers.BackgroundScheduler;
import scheduling.SchedulerPool;
import ssd.android.FSDriver;
import timers.ObservableTimer;

public final class TimerFunction implements Function {
    public final int kind;

    public TimerFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object o) {
        Throwable e = (Throwable) o;
        int debugMode = FSDriver.DEBUG_MODE;
        // Both kinds emit once after five seconds
        switch (kind) {
            case 0:
                TimeUnit timeUnit = TimeUnit.SECONDS;
                BackgroundScheduler ii1 = SchedulerPool.computation;
                Objects.requireNonNull(timeUnit, "unit is null");
                Objects.requireNonNull(ii1, "scheduler is null");
                return new ObservableTimer(Math.max(5L, 0L), timeUnit, ii1);
            default:
                TimeUnit timeUnit1 = TimeUnit.SECONDS;
                BackgroundScheduler ii = SchedulerPool.computation;
                Objects.requireNonNull(timeUnit1, "unit is null");
                Objects.requireNonNull(ii, "scheduler is null");
                return new ObservableTimer(Math.max(5L, 0L), timeUnit1, ii);
        }
    }
}
