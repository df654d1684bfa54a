package app.transport;

/** The encoder SerializerRegistry registers for one model class. */
public final class CacheEntry {
    public static final CacheEntry INSTANCE = new CacheEntry();
}
