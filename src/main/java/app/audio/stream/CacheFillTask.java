/*
 * Downloads one byte range of an audio session into the cache on a worker thread. Under the
 * cacheStore lock, run first checks that this task is still the session's activeWriter, and when
 * the total length is known it realigns position and recomputes end. It then fetches the range
 * with up to two attempts and checks the response length and etag against the session metadata.
 * Finally it copies the body into 16384-byte chunk blocks, each stored on disk or in the session's
 * in-memory chunk map, and wakes readers waiting on the session monitor after each piece and when
 * the task ends.
 */
package app.audio.stream;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public final class CacheFillTask implements Runnable {
    public final StreamSession session;
    public final CacheStore cacheStore;
    /**
     * Next byte offset to fetch; run may move it forward past bytes already cached before
     * fetching.
     */
    public volatile long position;
    /**
     * Inclusive last byte of the range, since the copy loop runs while current <= end.
     */
    public volatile long end;
    /**
     * Checked before the fetch, after it and at each copy step; once set, the task stops without
     * recording a failure.
     */
    public volatile boolean cancelled;
    public final RequestControl request = new RequestControl();
    public final boolean preloadOnly;
    /**
     * Session generation this task was started for; outside "download" mode a mismatch with
     * session.generation stops the task at its next check.
     */
    public final int generation;
    public volatile ResponseStream response;
    /**
     * Set only when an IOException occurs while this task is still current; CacheInputStream reads
     * it to fail its wait.
     */
    public volatile IOException failure;
    public final String mode;
    public final String sourceUrl;

    public CacheFillTask(CacheStore cache, StreamSession session, long start, long end,
                  boolean preload, int generation, String mode, String url) {
        this.cacheStore = cache;
        this.session = session;
        this.position = start;
        this.end = end;
        this.preloadOnly = preload;
        this.generation = generation;
        this.mode = mode;
        this.sourceUrl = url;
    }

    @Override
    public final void run() {
        boolean completed = false;
        try {
            synchronized (cacheStore) {
                // If this task was replaced or cancelled, returning still runs the finally block,
                // which clears activeWriter only if it is still this task.
                if (cancelled || CacheStore.isClosed(cacheStore) || session.activeWriter != this) return;
                if (session.info.total > 0) {
                    // Rounds position down to its 16384-byte chunk and adds cachedLengthOf for
                    // that chunk. For example, position 40000 falls in chunk 2, so it becomes
                    // 32768 plus that chunk's block size.
                    position = position / 16384L * 16384L + CacheStore.cachedLengthOf(cacheStore, session, (int) (position / 16384L));
                    // The end is recomputed from the realigned position so the request covers only
                    // what is still missing.
                    end = CacheStore.rangeEndOf(cacheStore, session, position, preloadOnly, mode.equals("download"));
                }
            }
            // Two attempts; the second one always requests a fresh authorized URL.
            for (int attempt = 0; attempt < 2 && !cancelled && !CacheStore.isClosed(cacheStore) && (mode.equals("download") || generation == session.generation); attempt++) {
                // An explicit sourceUrl wins over the session url; with neither, or on the retry,
                // a URL is requested from keysOf with attempt > 0 as its refresh flag.
                String fetchUrl = sourceUrl != null ? sourceUrl : session.url;
                if (fetchUrl == null || fetchUrl.isEmpty() || attempt > 0) {
                    fetchUrl = CacheStore.keysOf(cacheStore).requestAuthorization(session.info.key, mode, attempt > 0, session.info.version);
                }
                // Conditions are checked again because state may change between the loop test and
                // the authorization request.
                if (cancelled || CacheStore.isClosed(cacheStore) || (!mode.equals("download") && generation != session.generation)) break;
                if (mode.equals("stream")) session.url = fetchUrl;
                try {
                    response = CacheStore.fetcherOf(cacheStore).fetch(fetchUrl, position, end, session.info.etag, request);
                    break;
                } catch (IOException err) {
                    // A first failure clears session.url so later fills do not reuse it, counts a
                    // retry and loops; a second failure goes to the outer catch.
                    if (attempt != 1) {
                        session.url = null;
                        session.retryCount++;
                        continue;
                    }
                    throw err;
                }
            }
            if (response != null) {
                // A late response is discarded; closing it again in finally is harmless because
                // ResponseStream closes only once.
                if (cancelled || (!mode.equals("download") && generation != session.generation)) {
                    response.close();
                    return;
                }
                // With a known total, the response must have the same length and, if both etags
                // are non-empty, the same etag; for example a known total of 5000000 against a
                // 4999000-byte response fails.
                if (session.info.total > 0 && !(response.length == session.info.total && (session.info.etag.isEmpty() || response.etag.isEmpty() || session.info.etag.equals(response.etag)))) {
                    throw new IOException("Audio revision changed");
                }
                synchronized (cacheStore) {
                    if (CacheStore.isClosed(cacheStore) || cancelled || session.activeWriter != this) return;
                    session.info.total = response.length;
                    session.info.etag = response.etag;
                    cacheStore.disk.writeMeta(session.info);
                }
                long current = position;
                long copied = 0L;
                long readStart = System.nanoTime();
                while (current <= end) {
                    if (cancelled || CacheStore.isClosed(cacheStore)) break;
                    if (!mode.equals("download") && generation != session.generation) break;
                    int chunk = (int) (current / 16384L);
                    int offset = (int) (current % 16384L);
                    byte[] block = CacheStore.readBlock(cacheStore, session, chunk);
                    // The cached block must end exactly at the write offset; if another writer
                    // changed it, copying stops instead of overlapping data.
                    if (block.length != offset) throw new IOException("Cache range ownership changed");
                    // The buffer never crosses a chunk boundary or end: for current 40000 and end
                    // 45000, offset is 7232 and the size is min(9152, 5001) = 5001.
                    byte[] buf = new byte[(int) Math.min(16384 - offset, end - current + 1)];
                    int amount = response.stream.read(buf);
                    if (amount < 0) throw new IOException("Audio range truncated");
                    if (amount == 0) continue;
                    session.networkBytes += amount;
                    copied += amount;
                    long elapsed = System.nanoTime() - readStart;
                    // Throughput is published only after 300 ms of reading, so the first few reads
                    // do not set it.
                    if (elapsed > TimeUnit.MILLISECONDS.toNanos(300)) session.throughput = (double) copied * 1e9 / elapsed;
                    // New bytes are appended to a copy of the existing block, so each write
                    // replaces the whole chunk from its start.
                    byte[] merged = Arrays.copyOf(block, offset + amount);
                    System.arraycopy(buf, 0, merged, offset, amount);
                    boolean disk;
                    synchronized (cacheStore) {
                        if (CacheStore.isClosed(cacheStore) || cancelled || session.activeWriter != this || (!mode.equals("download") && generation != session.generation)) break;
                        // Only non-preload stream bytes count here; CacheInputStream restarts its
                        // read deadline when this total grows.
                        if (!preloadOnly && mode.equals("stream")) session.bytesDownloaded += amount;
                        try {
                            disk = cacheStore.disk.writeBlock(session.info, chunk, merged);
                        } catch (IOException ignored) {
                            disk = false;
                        }
                        if (!disk) {
                            // Keep the chunk in memory when it could not be written to disk.
                            session.missCount++;
                            synchronized (session.chunks) {
                                session.chunks.put(chunk, merged);
                                // Insertion order makes the first key the oldest inserted chunk,
                                // so at most four chunks stay in memory.
                                while (session.chunks.size() > 4) {
                                    session.chunks.remove(session.chunks.keySet().iterator().next());
                                }
                            }
                        }
                    }
                    current += amount;
                    // Wakes readers blocked in CacheInputStream.read so they pick up the new
                    // bytes.
                    synchronized (session) {
                        session.notifyAll();
                    }
                }
                // Any break before end leaves completed false, so finishOrStream is skipped.
                completed = current > end;
                // Ranges of 4096 bytes or less do not update throughput; max(1, ...) keeps the
                // divisor above zero.
                if (completed && copied > 4096L) {
                    session.throughput = (double) copied * 1e9 / Math.max(1L, System.nanoTime() - readStart);
                }
            }
        } catch (IOException err) {
            // Errors from a cancelled, closed or superseded task are dropped; otherwise a
            // non-preload failure is handed to readers and retryAfter is set 3000 past the store
            // clock.
            if (!cancelled && !CacheStore.isClosed(cacheStore) && (mode.equals("download") || generation == session.generation)) {
                failure = new IOException("Audio range failed");
                if (!preloadOnly) session.pendingError = failure;
                session.retryAfter = CacheStore.clockOf(cacheStore).getAsLong() + 3000;
                session.failureCount++;
            }
        } finally {
            if (response != null) response.close();
            synchronized (cacheStore) {
                // Only the current writer clears itself, so a replaced task never clears its
                // successor.
                if (session.activeWriter == this) {
                    session.activeWriter = null;
                    if (completed) cacheStore.finishOrStream(session);
                }
            }
            synchronized (session) {
                session.notifyAll();
            }
        }
    }
}
