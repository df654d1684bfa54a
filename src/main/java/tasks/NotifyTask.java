package tasks;

import io.flutter.plugin.common.MethodChannel.Result;

/** Posted to the main thread: answers a failed or cancelled promotion with an error. */
public final class NotifyTask implements Runnable {
    public final int kind;
    public final Result result;

    public NotifyTask(Result result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public void run() {
        result.error("promote_failed", "Promotion failed or was cancelled", null);
    }
}
