/*
 * Robolectric tests of the network_state event channel on MainActivity's Flutter engine. A
 * listener is attached through the Dart executor, then the shadow connectivity manager's
 * capabilities and callbacks are driven. The emitted maps of connected, transport, metered,
 * validated and changeCounter are compared in order.
 */
package net.ixrino;

import static android.net.NetworkCapabilities.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import com.divankhayal.app.MainActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkCallbackStreamTest {
    static final String CH = "com.divan.network_state";
    final List<Object> events = new ArrayList<>();
    ShadowConnectivityManager cm;
    Network net;
    DartExecutor dart;

    /**
     * Builds a fresh activity and sets the active network's capabilities before listening, so the
     * first event reflects them. It then drains the main looper.
     */
    void listen(int transport, int... capabilities) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        cm = shadowOf(a.getSystemService(ConnectivityManager.class));
        net = a.getSystemService(ConnectivityManager.class).getActiveNetwork();
        cm.setNetworkCapabilities(net, caps(transport, capabilities));
        dart = a.getFlutterEngine().getDartExecutor();
        dart.listen(CH, null, new EventChannel.EventSink() {
            public void success(Object e) { events.add(e); }
            // Errors are recorded by their code only, so they land in the same ordered event list.
            public void error(String c, String m, Object d) { events.add(c); }
            public void endOfStream() {}
        });
        idle();
    }

    /**
     * Runs everything queued on the main looper, so posted callbacks and events are delivered
     * before the assertions.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static NetworkCapabilities caps(int transport, int... capabilities) {
        NetworkCapabilities c = ShadowNetworkCapabilities.newInstance();
        shadowOf(c).addTransportType(transport);
        for (int x : capabilities) shadowOf(c).addCapability(x);
        return c;
    }

    /**
     * The expected event shape. changeCounter is a long, so the parameter type keeps Map.equals
     * matching.
     */
    static Map<String, Object> state(boolean on, String transport, boolean metered, boolean validated, long n) {
        return Map.of("connected", on, "transport", transport, "metered", metered, "validated", validated,
                "changeCounter", n);
    }

    ConnectivityManager.NetworkCallback callback() { return cm.getNetworkCallbacks().iterator().next(); }

    @Test
    public void streamsDefaultNetworkUntilCancelled() {
        // Wifi with not-metered and validated, so the first event has metered false and validated
        // true.
        listen(TRANSPORT_WIFI, NET_CAPABILITY_NOT_METERED, NET_CAPABILITY_VALIDATED);
        cm.setNetworkCapabilities(net, caps(TRANSPORT_CELLULAR));
        idle();
        // A link-properties change on the same network raises changeCounter from 0 to 1, and the
        // other fields stay as they were.
        callback().onLinkPropertiesChanged(net, new LinkProperties());
        // When the default network goes inactive, a disconnected "none" state is emitted and the
        // counter is kept.
        cm.setDefaultNetworkActive(false);
        idle();
        dart.cancel(CH, null);
        idle();
        // Cancelling unregisters the network callback, so the changes after it emit nothing.
        assertTrue(cm.getNetworkCallbacks().isEmpty());
        cm.setDefaultNetworkActive(true);
        cm.setNetworkCapabilities(net, caps(TRANSPORT_WIFI));
        idle();
        assertEquals(List.of(state(true, "wifi", false, true, 0), state(true, "cellular", true, false, 0),
                state(true, "cellular", true, false, 1), state(false, "none", false, false, 1)), events);
    }

    @Test
    public void callbackIgnoresOtherNetworksRepeatsAndLostOnes() {
        // Ethernet with no capabilities reports metered true and validated false.
        listen(TRANSPORT_ETHERNET);
        ConnectivityManager.NetworkCallback cb = callback();
        Network other = ShadowNetwork.newInstance(99);
        LinkProperties links = new LinkProperties();
        // Events for a network other than the active one are ignored.
        cb.onLinkPropertiesChanged(other, links);
        cb.onLost(other);
        cb.onLinkPropertiesChanged(net, links);
        // Repeating the same LinkProperties is not counted again, so the counter reaches 1 only
        // once.
        cb.onLinkPropertiesChanged(net, links);
        cb.onLost(net);
        // A second loss is ignored, and a link change after the loss emits nothing.
        cb.onLost(net);
        cb.onLinkPropertiesChanged(net, new LinkProperties());
        idle();
        assertEquals(List.of(state(true, "ethernet", true, false, 0), state(true, "ethernet", true, false, 1),
                state(false, "none", false, false, 1)), events);
    }
}
