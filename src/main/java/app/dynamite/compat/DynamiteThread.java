/*
 * Thread whose run method never does work: it parks in wait and ends only when it is interrupted.
 */
package app.dynamite.compat;

/**
 * Thread that only holds a context class loader: it waits on itself until it is interrupted.
 */
public final class DynamiteThread extends Thread {
    public DynamiteThread(ThreadGroup group, String name) {
        super(group, name);
    }

    @Override
    public void run() {
        // wait releases this monitor while waiting, so other code can still synchronize on the
        // thread. A notify only loops back into another wait.
        synchronized (this) {
            while (true) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
