package app.transport;

/** The encoder SerializerRegistry registers for one model class. */
public final class MessageEncoder {
    public static final MessageEncoder INSTANCE = new MessageEncoder();
}
