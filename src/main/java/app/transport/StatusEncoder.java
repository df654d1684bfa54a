package app.transport;

/** The encoder SerializerRegistry registers for one model class. */
public final class StatusEncoder {
    public static final StatusEncoder INSTANCE = new StatusEncoder();
}
