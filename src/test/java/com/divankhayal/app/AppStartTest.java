/*
 * Starts the main activity under Robolectric and sends one call on each platform channel through
 * the engine's Dart executor, printing each reply rather than checking it. Before the calls it
 * adds a key store provider and registers an installed messenger package with a label and icon, so
 * the icon lookup has something to find. Only the network-state event channel is asserted: its
 * listener records the first event, and the test requires one to have arrived after the main
 * looper idles.
 */
package com.divankhayal.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity on the stand-in engine, one call on each channel, the replies printed. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Kept as a field so the call helper can reach the engine's executor.
     */
    private DartExecutor dart;

    @Test
    public void start() throws Exception {
        // The device key store, which Robolectric lacks, comes from the host side of the run.
        Security.addProvider(new AndroidKeyStoreProvider());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();

        // An installed messenger, as the device's package manager would list it.
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "org.telegram.messenger";
        messenger.applicationInfo = new ApplicationInfo();
        messenger.applicationInfo.packageName = messenger.packageName;
        messenger.applicationInfo.nonLocalizedLabel = "Telegram";
        shadowOf(activity.getPackageManager()).installPackage(messenger);
        shadowOf(activity.getPackageManager()).setApplicationIcon(messenger.packageName, new ColorDrawable(Color.BLUE));
        // The family argument matches the label given to the installed package above.
        call("com.divan.app_icons", "getAppIcon", Map.of("family", "Telegram"));
        call("com.divan.performance", "getPerformanceSignals", null);
        ChannelReply pick = new ChannelReply();
        // The picker call bypasses the call helper because its reply comes only after an activity
        // result, which must be delivered between sending and awaiting.
        dart.invokeMethod("com.divan.media_pickers", "pickPlaylistIntro", null, pick);
        // Idling lets the channel handler start the picker activity, so it can be fetched on the
        // next line.
        shadowOf(Looper.getMainLooper()).idle();
        // The user leaves the picker without choosing.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        print("com.divan.media_pickers", "pickPlaylistIntro", pick.await(10));
        File image = new File(activity.getCacheDir(), "start.png");
        // A few bytes are enough for the file to exist on disk before the gallery save is given
        // its path.
        Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        call("com.divan.gallery_saver", "saveImageToGallery", Map.of("path", image.getPath(), "title", "Start"));
        call("com.divan.smart_audio", "updateCacheKey", Map.of("key", "start-user", "enabled", true));
        call("com.divan.smart_audio", "open", Map.of("track_id", "t1", "stamp", "1", "quality", "high",
                "version", "v1", "duration_ms", 1000, "url", "http://127.0.0.1:9/t1.mp3"));

        AtomicReference<Object> first = new AtomicReference<>();
        dart.listen("com.divan.network_state", null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                // compareAndSet keeps only the first event, even if more arrive later.
                first.compareAndSet(null, event);
            }

            @Override
            public void error(String code, String message, Object details) {
            }

            @Override
            public void endOfStream() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("com.divan.network_state first event -> " + first.get());
        assertNotNull(first.get());
    }

    private void call(String channel, String method, Object arguments) throws InterruptedException {
        ChannelReply reply = new ChannelReply();
        dart.invokeMethod(channel, method, arguments, reply);
        // Each call waits up to 30 seconds, idling the main looper meanwhile, and fails the test
        // if no reply comes.
        print(channel, method, reply.await(30));
    }

    private static void print(String channel, String method, ChannelReply reply) {
        // Byte-array replies are shown by their length only. Not implemented takes precedence,
        // then an error with its code and message, then the plain value.
        Object value = reply.value instanceof byte[] ? ((byte[]) reply.value).length + " PNG bytes" : reply.value;
        System.out.println(channel + " " + method + " -> " + (reply.notImplemented ? "not implemented"
                : reply.errorCode != null ? "error " + reply.errorCode + ": " + reply.errorMessage : String.valueOf(value)));
    }
}
