package media.sample;

import media.decoder.DecoderInputBuffer;
import media.error.LoadException;
import media.holder.FormatHolder;

/** A stream of samples read one at a time. Reads return -5 (format), -4 (sample) or -3 (nothing). */
public interface SampleStream {
    void maybeThrowError() throws LoadException;

    int readData(DecoderInputBuffer buffer, FormatHolder formatHolder, int readFlags);

    int skipData(long positionUs);

    boolean isReady();
}
