package delivery;

import api.Encoding;
import api.Transformer;

import app.transport.TransportContext;
import app.transport.TransportRuntime;

/** A named transport of one context and encoding on a runtime. Only kind 4 is built. */
public final class Transport {
    public final TransportContext context;
    public final String name;
    public final Encoding encoding;
    public final Transformer transformer;
    public final TransportRuntime runtime;
    public final int kind;

    public Transport(TransportContext context, String name, Encoding encoding, Transformer transformer, TransportRuntime runtime, int kind) {
        this.context = context;
        this.name = name;
        this.encoding = encoding;
        this.transformer = transformer;
        this.runtime = runtime;
        this.kind = kind;
    }
}
