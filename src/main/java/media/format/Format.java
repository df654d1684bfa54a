/*
 * Holds the values copied from a FormatBuilder when constructed; reassigning builder fields later
 * has no effect, though the initializationData list itself is shared.
 */
package media.format;

import java.util.List;

/** A track's format, fixed from a FormatBuilder. */
public final class Format {
    public final String id;
    public final String sampleMimeType;
    public final int accessibilityChannel;
    public final List initializationData;

    public Format(FormatBuilder builder) {
        id = builder.id;
        sampleMimeType = builder.sampleMimeType;
        accessibilityChannel = builder.accessibilityChannel;
        initializationData = builder.initializationData;
    }
}
