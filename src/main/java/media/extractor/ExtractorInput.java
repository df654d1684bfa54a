package media.extractor;

/** The bytes an extractor reads, handed in by its caller. */
public interface ExtractorInput {
    /**
     * Reads length bytes into target at offset. Returns false if the input ended before any byte
     * was read and allowEndOfInput is true.
     */
    boolean readFully(byte[] target, int offset, int length, boolean allowEndOfInput);
}
