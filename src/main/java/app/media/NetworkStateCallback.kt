/*
 * Capability updates adopt whichever network they name. Link-property and loss updates are ignored
 * unless they name the tracked network. The refs belong to the caller, so reads elsewhere see the
 * last state written here.
 */
package app.media

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import kotlin.jvm.internal.Ref

/**
 * Mirrors the tracked network, its capabilities and link properties into shared refs, then reports
 * every change through the same NetworkStateEvents.post call.
 */
internal class NetworkStateCallback(
    private val networkRef: Ref.ObjectRef<Network?>,
    private val linkPropertiesRef: Ref.ObjectRef<LinkProperties?>,
    private val capabilitiesRef: Ref.ObjectRef<NetworkCapabilities?>,
    private val changeCounter: Ref.LongRef,
    private val handler: Handler,
    private val callbackRef: Ref.ObjectRef<Any?>,
) : ConnectivityManager.NetworkCallback() {
    /**
     * A capability update for a different network switches tracking to it without waiting for
     * onLost on the old one.
     */
    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        // A different network invalidates the cached link properties
        if (networkRef.element != network) linkPropertiesRef.element = null
        networkRef.element = network
        capabilitiesRef.element = caps
        NetworkStateEvents.post(changeCounter, handler, callbackRef, network, caps)
    }

    override fun onLinkPropertiesChanged(network: Network, links: LinkProperties) {
        // Repeated identical properties and untracked networks post nothing.
        if (networkRef.element != network || linkPropertiesRef.element == links) return
        linkPropertiesRef.element = links
        // Only this callback bumps changeCounter itself; the other two pass it to post unchanged.
        changeCounter.element += 1L
        NetworkStateEvents.post(
            changeCounter,
            handler,
            callbackRef,
            network,
            capabilitiesRef.element,
        )
    }

    override fun onLost(network: Network) {
        // Losing an untracked network changes nothing; otherwise all three refs are cleared and
        // post receives null for the network and capabilities.
        if (networkRef.element != network) return
        networkRef.element = null
        capabilitiesRef.element = null
        linkPropertiesRef.element = null
        NetworkStateEvents.post(changeCounter, handler, callbackRef, null, null)
    }
}
