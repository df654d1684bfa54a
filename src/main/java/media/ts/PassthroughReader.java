/*
 * An elementary stream reader pairing a StreamFormatSpec, which holds either caption formats or
 * one MIME type, with a container MIME type.
 */
package media.ts;

import media.spec.StreamFormatSpec;

public final class PassthroughReader implements ElementaryStreamReader {
    public final StreamFormatSpec spec;
    public final String containerMimeType;

    public PassthroughReader(StreamFormatSpec spec, String containerMimeType) {
        this.spec = spec;
        this.containerMimeType = containerMimeType;
    }
}
