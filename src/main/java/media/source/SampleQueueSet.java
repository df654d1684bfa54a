package media.source;

import java.util.ArrayList;
import java.util.List;
import media.error.LoadException;

/** The queues of one source, the load error to rethrow and whether the source is closed. */
public final class SampleQueueSet {
    public final List<SampleQueueEntry> queues = new ArrayList<>();
    public LoadException error;
    public boolean closed;
}
