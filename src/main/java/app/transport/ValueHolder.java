package app.transport;

import java.util.List;

/**
 * Kind 0 builds a TransportContext (b = backend name, c = extras), kind 1 holds caption formats
 * for a stream reader (a = the list), kind 23 keeps a serializer registry (a = encoders,
 * b = decoders, c = fallback encoder).
 */
public final class ValueHolder {
    public final int kind;
    public Object a;
    public Object b;
    public Object c;

    public ValueHolder(int kind) {
        this.kind = kind;
    }

    public ValueHolder(List list) {
        this.kind = 1;
        this.a = list;
    }

    public ValueHolder(Object a, Object b, Object c, int kind) {
        this.kind = kind;
        this.a = a;
        this.b = b;
        this.c = c;
    }

    /** Only valid for kind 0. */
    public final TransportContext buildContext() {
        return new TransportContext((String) this.b, (byte[]) this.c);
    }
}
