package bridge;

import app.audio.stream.SmartAudioCachePlugin;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Runs on the main thread: asks the Dart side of the plugin's channel for an authorized audio URL
 * and hands a String answer to the waiting KeyManager.requestAuthorization.
 */
public final class BridgeTask implements Runnable, MethodChannel.Result {
    public final int kind;
    public final SmartAudioCachePlugin plugin;
    public final Map payload;
    public final String[] result;
    public final CountDownLatch latch;

    public BridgeTask(SmartAudioCachePlugin plugin, Map payload, String[] result, CountDownLatch latch, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.payload = payload;
        this.result = result;
        this.latch = latch;
    }

    @Override
    public void run() {
        plugin.channel.invokeMethod("requestAuthorization", payload, this);
    }

    @Override
    public void success(Object answer) {
        // Anything but a String leaves the slot null, which the waiter treats as no answer.
        if (answer instanceof String) result[0] = (String) answer;
        latch.countDown();
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        latch.countDown();
    }

    @Override
    public void notImplemented() {
        latch.countDown();
    }
}
