package media.format;

import java.util.List;

/** The values a Format is made from. */
public final class FormatBuilder {
    public String id;
    public String sampleMimeType;
    public int accessibilityChannel;
    public List initializationData;
}
