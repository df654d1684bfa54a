package media.source;

import media.sample.SampleQueue;

/** One track's queue, and whether its samples wait for the upstream format. */
public final class SampleQueueEntry {
    public final SampleQueue queue;
    public boolean upstreamFormatRequired;

    public SampleQueueEntry(SampleQueue queue, boolean upstreamFormatRequired) {
        this.queue = queue;
        this.upstreamFormatRequired = upstreamFormatRequired;
    }
}
