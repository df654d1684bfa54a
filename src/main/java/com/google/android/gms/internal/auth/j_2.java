package com.google.android.gms.internal.auth;

import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Map;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.internal.Ref;

import coroutines.context.EmptyContext;

/** Context helpers for single elements, and network state events. */
public final class j_2 {
    /** minusKey of a single element: empty when its key matches, else the element itself. */
    public static CoroutineContext z(CoroutineContext.Element element, CoroutineContext.Key<?> key) {
        return element.getKey() == key ? EmptyContext.INSTANCE : element;
    }

    /** get of a single element: the element when its key matches, else null. */
    public static CoroutineContext.Element p(CoroutineContext.Element element, CoroutineContext.Key<?> key) {
        return element.getKey() == key ? element : null;
    }

    /**
     * Posts one network state event to the sink held in sinkRef. The sink is read when the event
     * runs, so nothing is sent once the listener has cancelled.
     */
    public static void b(Ref.LongRef counter, Handler handler, Ref.ObjectRef<?> sinkRef, Network network,
            NetworkCapabilities capabilities) {
        Map<String, Object> state = new HashMap<>();
        state.put("connected", network != null);
        String transport = "other";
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
