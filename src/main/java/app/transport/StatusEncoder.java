package app.transport;

/** The encoder SerializerRegistry registers for one model class. */
public final class LengthSupplier {
    public static final LengthSupplier INSTANCE = new LengthSupplier();
}
