package app.transport;

/** The encoder SerializerRegistry registers for one model class. */
public final class InfoEncoder {
    public static final InfoEncoder INSTANCE = new InfoEncoder();
}
