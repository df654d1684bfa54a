/*
 * Runs commands in one of two ways chosen by constructor: handed to an ExecutorService wrapped in
 * WrappedRunnable mode 0, which logs exceptions instead of rethrowing, or posted to a
 * LooperHandler on the main Looper.
 */
package app.transport;

import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public final class MainThreadExecutor implements Executor {

    public final Object handler;

    public final int mode;

    public MainThreadExecutor(ExecutorService executor) {

        mode = 0;
        handler = executor;
    }

    public MainThreadExecutor() {
        mode = 1;

        handler = new handlers.LooperHandler(Looper.getMainLooper(), 0);

    }

    @Override
    public final void execute(Runnable command) {
        switch (mode) {
            case 0: {
                ((Executor) handler).execute(new WrappedRunnable(command, 0));

                break;
            }
            default: {
                ((handlers.LooperHandler) handler).post(command);
            }
        }
    }
}
