package app.transport;

/** The encoder SerializerRegistry registers for one model class. */
public final class RegistryEncoder {
    public static final RegistryEncoder INSTANCE = new RegistryEncoder();
}
