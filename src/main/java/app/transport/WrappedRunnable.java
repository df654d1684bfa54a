/*
 * Wraps a Runnable with behaviour chosen by mode: 0 catches and logs any Exception under the tag
 * "Executor", 1 runs it directly and takes its toString, and any other value resets the thread
 * priority to default before running.
 */
package app.transport;

import android.os.Process;

public final class WrappedRunnable implements Runnable {
    public final int mode;

    public final Runnable runnable;

    public WrappedRunnable(Runnable runnable, int mode) {
        super();
        this.mode = mode;
        this.runnable = runnable;
    }

    @Override
    public final void run() {

        switch (mode) {
            // Catching Exception here keeps a failing task from escaping to the executor thread;
            // Errors still propagate.
            case 0: {
                try {
                    runnable.run();
                } catch (final Exception e) {
                    common.StringListKt.logError("Executor", "Background execution failure.", e);
                }

                break;
            }
            case 1: {
                runnable.run();

                break;
            }
            default: {
                // Runs at default priority whatever priority the thread had before.
                Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
                runnable.run();

                break;
            }
        }
    }

    @Override
    public final String toString() {
        return switch(mode) {
            case 1 -> runnable.toString();
            default -> super.toString();
        };
    }
}
