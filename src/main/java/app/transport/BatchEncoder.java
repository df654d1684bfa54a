package app.transport;

/** The encoder SerializerRegistry registers for one model class. */
public final class BatchEncoder {
    public static final BatchEncoder INSTANCE = new BatchEncoder();
}
