/*
 * Makes Transport objects bound to one TransportContext and TransportRuntime, and only for
 * encodings in the fixed set given at construction.
 */
package app.transport;

import api.Encoding;
import api.Factory;
import api.Transformer;

import delivery.Transport;

import java.util.Set;

public final class TransportFactory implements Factory {
    public final Set supportedEncodings;
    public final TransportContext transportContext;
    public final TransportRuntime runtime;

    public TransportFactory(Set set, TransportContext transportContext, TransportRuntime transportRuntime) {
        this.supportedEncodings = set;
        this.transportContext = transportContext;
        this.runtime = transportRuntime;
    }

    /**
     * An encoding outside supportedEncodings throws IllegalArgumentException whose message lists
     * the accepted set; an accepted one yields a new Transport carrying the name, transformer,
     * context, runtime and the constant 4.
     */
    public final Transport newTransport(String name, Encoding encoding, Transformer transformer) {
        if (!this.supportedEncodings.contains(encoding)) {
            throw new IllegalArgumentException(String.format("%s is not supported byt this factory. Supported encodings are: %s.", new Object[]{encoding, this.supportedEncodings}));
        }
        return new Transport(this.transportContext, name, encoding, transformer, this.runtime, 4);
    }
}
