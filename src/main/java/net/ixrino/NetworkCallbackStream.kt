/*
 * Bridges connectivity changes to a Flutter event stream. onListen stores the sink, reports the
 * current default network at once, then registers a callback that keeps reporting. onCancel
 * unregisters that callback and drops the sink. State lives in Kotlin Ref boxes shared with
 * NetworkStateCallback and NetworkStateEvents, so writes made here are seen by them. Fields are
 * declared with loose types and cast back to their concrete types where they are used.
 */
package net.ixrino

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import app.media.NetworkStateCallback
import app.media.NetworkStateEvents
import io.flutter.plugin.common.EventChannel
import kotlin.jvm.internal.Ref
import model.Metadata
import java.io.Serializable
import java.util.ArrayList

class NetworkCallbackStream : EventChannel.StreamHandler {
    /**
     * Each Ref box is shared with the callback by reference, which is why the boxes are stored
     * rather than their contents.
     */
    val listenerRef: Serializable
    val connectivityManager: Any
    val stateRef: Serializable
    val networkRef: Serializable
    val capabilitiesRef: Serializable
    val sentinelRef: Serializable
    val callbackRef: Serializable
    val handler: Any

    constructor(
        listenerRef: Ref.ObjectRef<Any?>,
        connectivityManager: ConnectivityManager,
        networkRef: Ref.ObjectRef<Network?>,
        capabilitiesRef: Ref.ObjectRef<NetworkCapabilities?>,
        sentinelRef: Ref.ObjectRef<LinkProperties?>,
        callbackRef: Ref.ObjectRef<Any?>,
        stateRef: Ref.LongRef,
        handler: Handler,
    ) {
        this.listenerRef = listenerRef
        this.connectivityManager = connectivityManager
        this.networkRef = networkRef
        this.capabilitiesRef = capabilitiesRef
        this.sentinelRef = sentinelRef
        this.callbackRef = callbackRef
        this.stateRef = stateRef
        this.handler = handler
    }

    /**
     * Clears the callback and sink refs after unregistering, so a later onListen starts with fresh
     * refs; with no callback registered it only clears them.
     */
    override fun onCancel(arguments: Any?) {
        val callbackHolder = callbackRef as Ref.ObjectRef<Any?>
        val callback = callbackHolder.element as ConnectivityManager.NetworkCallback?
        if (callback != null) {
            (connectivityManager as ConnectivityManager).unregisterNetworkCallback(callback)
        }
        callbackHolder.element = null
        (listenerRef as Ref.ObjectRef<Any?>).element = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        val handler = this.handler as Handler
        val state = this.stateRef as Ref.LongRef
        val sentinel = this.sentinelRef as Ref.ObjectRef<LinkProperties?>
        val listener = this.listenerRef as Ref.ObjectRef<Any?>
        listener.element = events
        val manager = this.connectivityManager as ConnectivityManager
        val activeNetwork = manager.activeNetwork
        val network = this.networkRef as Ref.ObjectRef<Network?>
        network.element = activeNetwork
        val capabilities = this.capabilitiesRef as Ref.ObjectRef<NetworkCapabilities?>
        // Capabilities stay null when there is no active network.
        capabilities.element = if (activeNetwork != null) manager.getNetworkCapabilities(activeNetwork) else null
        // Resetting the sentinel keeps state from an earlier listen from carrying into this one.
        sentinel.element = null
        // Report the current state before listening for changes
        NetworkStateEvents.post(state, handler, listener, activeNetwork, capabilities.element)
        val callback = NetworkStateCallback(network, sentinel, capabilities, state, handler, listener)
        (this.callbackRef as Ref.ObjectRef<Any?>).element = callback
        // Registered last, so the callback's reports follow the initial one posted above.
        manager.registerDefaultNetworkCallback(callback)
    }

    constructor(
        text: String,
        label: String,
        items: ArrayList<*>,
        title: String,
        subtitle: String,
        description: String,
        extra: String,
        metadata: Metadata,
    ) {
        this.listenerRef = text
        this.connectivityManager = label
        this.stateRef = items
        this.networkRef = title
        this.capabilitiesRef = subtitle
        this.sentinelRef = description
        this.callbackRef = extra
        this.handler = metadata
    }
}
