/*
 * Holds the shared state of one audio session: cache metadata, current URL, playback, rebuffer and
 * transfer statistics, the generation counter and the active fill task. Fill tasks write these
 * fields and call notifyAll on this object, while CacheInputStream reads them and waits on it.
 * Fields are volatile so the threads see each other's updates.
 */
package app.audio.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class StreamSession {
    public final CacheEntry info;
    public volatile String url;
    public volatile long currentSince;
    public volatile boolean ready;
    public volatile boolean playing;
    public volatile boolean automaticAllowed;
    public volatile boolean stalled;
    public volatile boolean closed;
    public volatile boolean reset;
    public volatile IOException pendingError;
    public volatile long seekPosition = -1;
    public volatile long completionMs = -1;
    public volatile long startupMs = -1;
    public volatile long positionMs;
    public volatile long heardMs;
    public volatile long bufferedMs = 30000L;
    public volatile long cacheReadBytes;
    public volatile long networkBytes;
    public volatile long bytesDownloaded;
    public volatile long rebufferStart;
    public volatile long rebufferMs;
    public volatile long rebufferCount;
    public volatile long failureCount;
    public volatile long retryCount;
    public volatile long retryAfter;
    public volatile double throughput;
    public volatile long directBytes;
    public volatile long waitedBytes;
    public volatile long cachedLength2;
    public volatile long maxSize;
    public volatile long missCount;
    /**
     * Changing it stops non-download fill tasks and readers that started under the old value.
     */
    public volatile int generation;
    /**
     * Set and cleared under the cacheStore lock; only this task may write blocks for the session.
     */
    public volatile CacheFillTask activeWriter;
    /**
     * Fallback for chunks whose disk write failed, keyed by chunk index and guarded by its own
     * monitor; CacheFillTask keeps it at four entries.
     */
    public final LinkedHashMap<Integer, byte[]> chunks = new LinkedHashMap<>();
    public final ArrayList<Long> cachedSeekMs = new ArrayList<>();
    public final ArrayList<Long> uncachedSeekMs = new ArrayList<>();

    public StreamSession(CacheEntry info, String url, long currentSince) {
        this.info = info;
        this.url = url;
        this.currentSince = currentSince;
    }
}
