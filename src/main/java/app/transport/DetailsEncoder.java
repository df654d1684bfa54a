package app.transport;

/** The encoder SerializerRegistry registers for one model class. */
public final class DetailsEncoder {
    public static final DetailsEncoder INSTANCE = new DetailsEncoder();
}
