/*
 * Per-thread value that starts as a boxed Long zero in every thread.
 */
package app.dynamite.compat;

public final class ZeroLongThreadLocal extends ThreadLocal
{
    @Override
    public final Object initialValue() {
        return 0L;
    }
}
