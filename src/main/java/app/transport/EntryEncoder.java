package app.transport;

/** The encoder SerializerRegistry registers for one model class. */
public final class EntryEncoder {
    public static final EntryEncoder INSTANCE = new EntryEncoder();
}
