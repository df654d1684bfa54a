/*
 * An elementary stream reader holding a descriptor list; the no-argument constructor gives it an
 * immutable empty list.
 */
package media.ts;

import java.util.Collections;
import java.util.List;

public final class PesSectionReader implements ElementaryStreamReader {
    public final List descriptors;

    public PesSectionReader() {
        this(Collections.emptyList());
    }

    public PesSectionReader(List descriptors) {
        this.descriptors = descriptors;
    }
}
