/*
 * Each of the three result callbacks stores its data before counting down the one-count latch. So
 * a caller returning from await always sees the fields for whichever outcome arrived.
 */
package com.divankhayal.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The Dart side's record of one reply; await idles the main looper until it comes. */
public final class ChannelReply implements MethodChannel.Result {
    public final CountDownLatch done = new CountDownLatch(1);
    /**
     * The fields are volatile because the result may be set on a different thread from the one
     * waiting in await.
     */
    public volatile Object value;
    public volatile String errorCode;
    public volatile String errorMessage;
    public volatile boolean notImplemented;

    @Override
    public void success(Object result) {
        value = result;
        done.countDown();
    }

    @Override
    public void error(String code, String message, Object details) {
        errorCode = code;
        errorMessage = message;
        done.countDown();
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
        done.countDown();
    }

    public ChannelReply await(long seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        // The wait is cut into 10 ms slices, each preceded by a main-looper idle, since a reply
        // posted to the main thread could not run while the test thread blocks.
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.await(10, TimeUnit.MILLISECONDS)) {
                return this;
            }
        }
        throw new AssertionError("no reply within " + seconds + " s");
    }
}
