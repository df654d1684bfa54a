/*
 * Runs one of two closing jobs chosen by kind. Kind 0 disconnects an HTTP connection, which ends a
 * blocked read of its body. Kind 1 runs the transport's start-up work on its executor.
 */
package tasks;

import java.net.HttpURLConnection;

public final class CloseAction implements Runnable {
    public final int kind;
    public final Object target;

    public CloseAction(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((HttpURLConnection) this.target).disconnect();
                return;
            default:
                ((upload.WorkSetup) this.target).ensureContextsScheduled();
                return;
        }
    }
}
