/*
 * An RxJava callback keyed by kind: kinds 0 to 2 take a Throwable and the rest take an Integer.
 * FleetMessageSender uses kinds 3 and 4 on the row-delete results.
 */
package app.driver.ui;

import io.reactivex.rxjava3.functions.Consumer;

public final class ResultLogger implements Consumer<Object> {
    public final int kind;

    public ResultLogger(int kind) {
        this.kind = kind;
    }

    /**
     * Each branch only casts the value; nothing is stored or returned.
     */
    @Override public void accept(Object o) {
        switch (kind) {
            case 0: {
                Throwable error = (Throwable) o;
                break;
            }
            case 1: {
                Throwable error = (Throwable) o;
                break;
            }
            case 2: {
                Throwable error = (Throwable) o;
                break;
            }
            case 3: {
                Integer result = (Integer) o;
                break;
            }
            default: {
                Integer result = (Integer) o;
                break;
            }
        }
    }
}
