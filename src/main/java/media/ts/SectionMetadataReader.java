package media.ts;

import media.spec.StreamFormatSpec;

/** Reads PSI sections of the spec's MIME type as metadata. */
public final class SectionMetadataReader implements ElementaryStreamReader {
    public final StreamFormatSpec spec;

    public SectionMetadataReader(StreamFormatSpec spec) {
        this.spec = spec;
    }
}
