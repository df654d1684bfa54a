package media.sample;

import java.util.ArrayList;
import java.util.List;
import media.decoder.DecoderInputBuffer;
import media.format.Format;
import media.holder.FormatHolder;

/**
 * Queued samples in arrival order with a read position. When upstreamFormatRequired is passed,
 * nothing is ready, read or skipped until the upstream format is known. A new upstream format is
 * read once before the samples after it.
 */
public final class SampleQueue {
    public static final int RESULT_NOTHING_READ = -3;
    public static final int RESULT_BUFFER_READ = -4;
    public static final int RESULT_FORMAT_READ = -5;
    /** Read the sample without moving past it. */
    public static final int FLAG_PEEK = 1;
    /** Return the format even if it was read before. */
    public static final int FLAG_REQUIRE_FORMAT = 2;

    private final List<Long> times = new ArrayList<>();
    private final List<byte[]> samples = new ArrayList<>();
    private Format upstreamFormat;
    private Format downstreamFormat;
    private int readPosition;

    public void format(Format format) {
        upstreamFormat = format;
    }

    public void append(long timeUs, byte[] data) {
        times.add(timeUs);
        samples.add(data);
    }

    public int read(DecoderInputBuffer buffer, FormatHolder formatHolder, int readFlags,
            boolean upstreamFormatRequired) {
        if (upstreamFormatRequired && upstreamFormat == null) {
            return RESULT_NOTHING_READ;
        }
        if (upstreamFormat != null
                && (upstreamFormat != downstreamFormat || (readFlags & FLAG_REQUIRE_FORMAT) != 0)) {
            formatHolder.format = upstreamFormat;
            downstreamFormat = upstreamFormat;
            return RESULT_FORMAT_READ;
        }
        if (readPosition >= samples.size()) {
            return RESULT_NOTHING_READ;
        }
        buffer.data = samples.get(readPosition);
        buffer.timeUs = times.get(readPosition);
        if ((readFlags & FLAG_PEEK) == 0) {
            readPosition++;
        }
        return RESULT_BUFFER_READ;
    }

    /** Counts the unread samples at or before positionUs; the read position stays. */
    public int skip(long positionUs, boolean upstreamFormatRequired) {
        if (upstreamFormatRequired && upstreamFormat == null) {
            return 0;
        }
        int count = 0;
        while (readPosition + count < samples.size() && times.get(readPosition + count) <= positionUs) {
            count++;
        }
        return count;
    }

    public void advance(int count) {
        readPosition += count;
    }

    public boolean isReady(boolean upstreamFormatRequired) {
        if (upstreamFormat == null) {
            return !upstreamFormatRequired && readPosition < samples.size();
        }
        return upstreamFormat != downstreamFormat || readPosition < samples.size();
    }
}
