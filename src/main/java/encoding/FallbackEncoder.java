package encoding;

/** The encoder used for a class the registry has none for. */
public final class FallbackEncoder {
    public static final FallbackEncoder INSTANCE = new FallbackEncoder();
}
