/*
 * Turns a network and its capabilities into a map with connected, transport, metered, validated
 * and changeCounter entries, then posts it through the handler to whatever event sink sinkRef
 * holds when the post runs.
 */
package app.media;

import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.Ref;

/** Builds and posts the events of the network state channel. */
public final class NetworkStateEvents {
    /**
     * Posts one network state event to the sink held in sinkRef. The sink is read when the event
     * runs, so nothing is sent once the listener has cancelled.
     */
    public static void post(Ref.LongRef counter, Handler handler, Ref.ObjectRef<?> sinkRef, Network network,
            NetworkCapabilities capabilities) {
        Map<String, Object> state = new HashMap<>();
        // Connected depends only on the network, so a non-null network with null capabilities
        // counts as connected yet has transport "none".
        state.put("connected", network != null);
        String transport = "other";
        // A null network or null capabilities give "none"; otherwise the first match in the order
        // wifi, cellular, ethernet, vpn, bluetooth wins, so a network with both wifi and vpn
        // transports reports "wifi", and one with none of these stays "other".
        if (network == null || capabilities == null) {
            transport = "none";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            transport = "wifi";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            transport = "cellular";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            transport = "ethernet";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            transport = "vpn";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            transport = "bluetooth";
        }
        state.put("transport", transport);
        // With null capabilities, both metered and validated are false.
        state.put("metered", capabilities != null
                && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
        state.put("validated", capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        state.put("changeCounter", counter.element);
        handler.post(() -> {
            EventChannel.EventSink sink = (EventChannel.EventSink) sinkRef.element;
            if (sink != null) {
                sink.success(state);
            }
        });
    }
}
