/*
 * An elementary stream reader that only keeps the StreamFormatSpec passed to it.
 */
package media.ts;

import media.spec.StreamFormatSpec;

public final class VideoUserDataReader implements ElementaryStreamReader {
    public final StreamFormatSpec spec;

    public VideoUserDataReader(StreamFormatSpec spec) {
        this.spec = spec;
    }
}
