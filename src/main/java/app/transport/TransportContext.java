package app.transport;

/** The backend a transport sends to and the extras that backend reads. */
public final class TransportContext {
    public final String backendName;
    public final byte[] extras;

    public TransportContext(String backendName, byte[] extras) {
        this.backendName = backendName;
        this.extras = extras;
    }

    public static ValueHolder builder() {
        return new ValueHolder(0);
    }
}
