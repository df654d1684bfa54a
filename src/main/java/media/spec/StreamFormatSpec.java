package media.spec;

import java.util.List;

/** What a reader outputs: either the caption formats it carries or a single MIME type. */
public final class StreamFormatSpec {
    public final List formats;
    public final String mimeType;

    public StreamFormatSpec(List formats) {
        this.formats = formats;
        this.mimeType = null;
    }

    public StreamFormatSpec(String mimeType) {
        this.formats = null;
        this.mimeType = mimeType;
    }
}
