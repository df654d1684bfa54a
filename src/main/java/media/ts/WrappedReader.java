package media.ts;

/** Carries a payload reader inside PES packets. */
public final class WrappedReader implements ElementaryStreamReader {
    public final ElementaryStreamReader reader;

    public WrappedReader(ElementaryStreamReader reader) {
        this.reader = reader;
    }
}
