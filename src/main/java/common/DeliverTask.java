package common;

import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;

/** Posted to the main thread: answers a promotion's result with the path of the finished file. */
public final class DeliverTask implements Runnable {
    public final int kind;
    public final Result result;
    public final File file;

    public DeliverTask(Result result, int kind, File file) {
        this.kind = kind;
        this.result = result;
        this.file = file;
    }

    @Override
    public void run() {
        result.success(file.getPath());
    }
}
