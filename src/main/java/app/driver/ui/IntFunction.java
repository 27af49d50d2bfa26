/*
 * Identity mapping over Integer counts for an Rx chain. kind is stored, but apply never reads it.
 */
package app.driver.ui;

import io.reactivex.rxjava3.functions.Function;

/**
 * Passes the row count of a delete on unchanged.
 */
public final class IntFunction implements Function<Integer, Integer> {
    public final int kind;

    public IntFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public Integer apply(Integer count) {
        return count;
    }
}
