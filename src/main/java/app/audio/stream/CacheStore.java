/*
 * Manages a block-based encrypted disk cache for streamed audio. Each resource is split into 16
 * KiB blocks, kept on disk as AES-GCM sealed files and, while being fetched, in the session's
 * in-memory chunk map. getSession yields one session per cache key and setCurrent makes one
 * current; startFill queues a CacheFillTask on fillPool for the range that computeRangeEnd picks,
 * and finishOrStream uses isReadyToFill to extend the cache in the background. Disk state is
 * guarded by locking the DiskCache, chunk maps by their own lock and fill state by this store's
 * monitor, while release and cancelFill wake threads waiting on a session. close sets closed
 * first, then cancels fills and stops the pools.
 */
package app.audio.stream;

import threading.NamedThreadFactory;

import android.os.SystemClock;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.LongSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import tasks.CloseAction;
import listener.RangeFetcher;

public final class CacheStore implements Closeable {
    /**
     * Static, so it is shared by every store; cancelFill runs disconnect actions on it.
     */
    public static final ExecutorService cachedPool = Executors.newCachedThreadPool(new NamedThreadFactory(3));
    public final DiskCache disk;
    /**
     * Maps a cache key (CacheEntry.key) to its live StreamSession.
     */
    public final ConcurrentHashMap sessions = new ConcurrentHashMap<>();
    /**
     * Two worker threads, so at most two fill tasks download at once across all sessions.
     */
    public final ExecutorService fillPool = Executors.newFixedThreadPool(2, new NamedThreadFactory(1));
    public final ExecutorService singlePool = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
    public final KeyManager keys;
    public final RangeFetcher fetcher;
    public final ElapsedClock clock;
    /**
     * Read without the lock by startFill and isReadyToFill, which refuse new work once set.
     */
    public volatile boolean closed;
    /**
     * Written only under the store lock by setCurrent and clearCurrent; volatile so isReadyToFill
     * can read it unlocked.
     */
    public volatile StreamSession currentSession;
    public volatile Object currentTag;

    public CacheStore(DiskCache disk, KeyManager keys, RangeFetcher fetcher, ElapsedClock clock) {
        this.disk = disk;
        this.keys = keys;
        this.fetcher = fetcher;
        this.clock = clock;
    }

    public static KeyManager keysOf(CacheStore store) {
        return store.keys;
    }

    public static LongSupplier clockOf(CacheStore store) {
        return store.clock;
    }

    public static boolean isClosed(CacheStore store) {
        return store.closed;
    }

    public static RangeFetcher fetcherOf(CacheStore store) {
        return store.fetcher;
    }

    public static int cachedLengthOf(CacheStore store, StreamSession session, int block) {
        return store.cachedLength(session, block);
    }

    /**
     * Returns the decrypted block, an empty array when no file exists or it fails to decode, or
     * the in-memory chunk instead when that chunk is longer.
     */
    public static byte[] readBlock(CacheStore store, StreamSession session, int block) {
        DiskCache disk = store.disk;
        CacheEntry info = session.info;
        byte[] data;
        synchronized (disk) {
            // Block files are looked up by a name built from the entry key and block index.
            String name = info.key + "/" + block + ".bin";
            File file = (File) disk.blockFiles.get(name);
            if (file == null) {
                data = new byte[0];
            } else {
                try (DataInputStream stream = new DataInputStream(new FileInputStream(file))) {
                    // The first int must match a fixed magic value; any other value is handled
                    // like a corrupt file.
                    if (stream.readInt() != 1145783089) {
                        throw new IOException("Invalid encrypted cache format");
                    }
                    int length = stream.readInt();
                    // Header (magic, length, 12-byte IV) plus the 16-byte GCM tag add 36 bytes
                    if (length < 1 || length > 16384 || file.length() != length + 36L) {
                        throw new IOException("Invalid cache extent");
                    }
                    byte[] iv = new byte[12];
                    stream.readFully(iv);
                    // GCM decryption expects the 16-byte tag appended after the ciphertext, so the
                    // buffer holds length + 16 bytes.
                    byte[] sealed = new byte[length + 16];
                    stream.readFully(sealed);
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, disk.keys.keyFor(info.scope), new GCMParameterSpec(128, iv));
                    // The tag only verifies if the same entry key, block index and plaintext
                    // length were bound when the block was sealed, so a file in the wrong slot is
                    // rejected.
                    cipher.updateAAD(DiskCache.aad(info.key, block, length));
                    data = cipher.doFinal(sealed);
                    file.setLastModified(System.currentTimeMillis());
                } catch (Exception e) {
                    // Unreadable or tampered blocks are dropped from the cache
                    disk.blockBytes -= file.length();
                    file.delete();
                    disk.blockFiles.remove(name);
                    data = new byte[0];
                }
            }
        }
        // Prefer in-memory data that is further along than the stored block
        synchronized (session.chunks) {
            byte[] pending = (byte[]) session.chunks.get(block);
            if (pending != null && pending.length > data.length) {
                data = pending;
            }
        }
        return data;
    }

    public static long rangeEndOf(CacheStore store, StreamSession session, long start, boolean prepareOnly, boolean fullOnly) {
        return store.computeRangeEnd(session, start, prepareOnly, fullOnly);
    }

    /**
     * Every gate must pass: current and ready, playing with automatic fill allowed, at least 10 s
     * heard and 12 s buffered, no cache write failures and no pending retry delay.
     */
    public final boolean isReadyToFill(StreamSession session) {
        if (closed || !session.ready || session != currentSession) return false;
        if (!session.playing || !session.automaticAllowed || session.stalled) return false;
        if (session.heardMs < 10_000) return false;
        if (session.missCount != 0) return false;
        if (SystemClock.elapsedRealtime() < session.retryAfter) return false;
        if (session.bufferedMs < 12_000) return false;
        // A throughput of 0 means not yet measured and passes; otherwise it must be at least 1.35
        // times the average byte rate, e.g. 6,000,000 bytes over 300,000 ms is 20,000 B/s, so
        // 27,000 B/s or more is needed.
        if (session.throughput != 0.0 && !(session.throughput >= session.info.total * 1000.0 / (double) Math.max(1L, session.info.duration) * 1.35)) return false;
        if (session.info.total <= 0) return false;
        // Long items (flagged, over 10 minutes or over 32 MiB) are filled only when marked
        // complete and when the whole item fits on disk.
        if (session.info.isLong || session.info.duration > 600_000 || session.info.total > 33_554_432) {
            if (!session.info.complete) return false;
            boolean hasRoom;
            synchronized (disk) {
                // For 100,000 bytes: 7 blocks, 252 bytes of overhead, so 100,252 plus metaBytes
                // must not exceed maxBytes.
                long total = session.info.total;
                // Every 16 KiB block costs 36 extra bytes on disk
                hasRoom = total > 0 && total <= disk.maxBytes
                        && ((total - 1L) / 16_384 + 1L) * 36L + total + disk.metaBytes <= disk.maxBytes;
            }
            if (!hasRoom) return false;
        }
        return true;
    }

    /**
     * Finds where disk coverage ends; either records the completion time or starts a background
     * fill from that offset.
     */
    public final synchronized void finishOrStream(StreamSession session) {
        if (isReadyToFill(session) && session.activeWriter == null) {
            long next;
            // Find the first byte not yet stored on disk
            synchronized (disk) {
                if (session.info.total >= 0) {
                    int block = 0;
                    // Scans from block 0 and stops at the first short block; with total 40,000 and
                    // block 1 holding 10,000 bytes, next is 26,384.
                    while (true) {
                        long blockStart = block * 16_384L;
                        next = session.info.total;
                        if (blockStart >= next) break;
                        int expected = (int) Math.min(16_384L, next - blockStart);
                        int stored = disk.blockSize(session.info, block);
                        if (stored < expected) {
                            next = blockStart + stored;
                            break;
                        }
                        block++;
                    }
                } else {
                    next = 0L;
                }
            }
            if (next >= session.info.total) {
                // Set only once per session. Because setCurrent stores the start time in
                // currentSince, this records the milliseconds from becoming current to full
                // coverage.
                if (session.completionMs < 0) {
                    session.completionMs = SystemClock.elapsedRealtime() - session.currentSince;
                }
            } else {
                synchronized (this) {
                    // Starts as a prepare fill, so it never displaces an already running writer.
                    startFill(session, next, true, "stream", null);
                }
            }
        }
    }

    /**
     * Builds one insertion-ordered map per session; the ratios divide by at least 1, so zero
     * traffic yields 0.0 rather than NaN.
     */
    public final ArrayList buildStats() {
        ArrayList out = new ArrayList<>();
        for (StreamSession v : (Collection<StreamSession>) sessions.values()) {
            Map m = new LinkedHashMap<>();
            m.put("key", v.info.key);
            m.put("heard_ms", v.heardMs);
            m.put("network_bytes", v.networkBytes);
            m.put("cache_read_bytes", v.cacheReadBytes);
            m.put("cached_bytes", disk.sizeOf(v.info));
            m.put("total_bytes", v.info.total);
            m.put("startup_ms", v.startupMs);
            m.put("completion_ms", v.completionMs);
            m.put("cache_hit_bytes", v.directBytes);
            m.put("network_served_bytes", v.waitedBytes);
            m.put("cache_hit_ratio", v.directBytes / (double) Math.max(1L, v.directBytes + v.waitedBytes));
            m.put("bytes_per_listening_minute", v.networkBytes * 60_000.0 / (double) Math.max(1L, v.heardMs));
            // When under 10 s was heard, all network bytes count as spent on an early skip.
            m.put("early_skip_bytes", v.heardMs < 10_000 ? v.networkBytes : 0L);
            m.put("rebuffer_count", v.rebufferCount);
            m.put("rebuffer_ms", v.rebufferMs);
            m.put("errors", v.failureCount);
            m.put("recoveries", v.retryCount);
            // Copies the seek lists so the result does not change as the session records more
            // seeks.
            m.put("cached_seek_ms", new ArrayList<>(v.cachedSeekMs));
            m.put("uncached_seek_ms", new ArrayList<>(v.uncachedSeekMs));
            long diskBytes;
            synchronized (disk) {
                // Disk usage is store-wide, so every session's map reports the same value.
                diskBytes = disk.blockBytes + disk.metaBytes;
            }
            m.put("disk_bytes", diskBytes);
            m.put("automatic_active", v.activeWriter != null && v.activeWriter.preloadOnly);
            m.put("network_rate_bytes_per_second", v.throughput);
            m.put("buffered_ms", v.bufferedMs);
            m.put("cache_write_failures", v.missCount);
            out.add(m);
        }
        return out;
    }

    /**
     * Maps the play position to a byte offset by proportion and marks about 30 s of audio on each
     * side, plus the first block as "header".
     */
    public final void prefetchRanges(StreamSession s) {
        long target = 0;
        if (s.info.total > 0 && s.info.duration > 0) {
            target = Math.min(s.info.total, s.positionMs * s.info.total / s.info.duration);
        }
        // Window is 30 s worth of bytes, clamped to 64 KiB..2 MiB; with 6,000,000 bytes over
        // 300,000 ms it is 600,000, so position 60,000 ms marks 600,000..1,800,000.
        long window = s.info.total > 0 ? Math.min(2 * 1048576, Math.max(65536, s.info.total * 30_000 / Math.max(1L, s.info.duration))) : 65536L;
        // Clearing first leaves only one "play" range marked at a time.
        disk.unmarkRange("play");
        disk.markRange("play", s.info, Math.max(0L, target - window), Math.min(Math.max(0L, s.info.total), target + window));
        disk.markRange("header", s.info, 0, 16_384 - 1L);
    }

    /**
     * Limits the fetch span by mode: download 1 MiB, prepare 16 KiB until throughput is known and
     * 1 MiB after, playback 256 KiB; playback is also kept within 30 s of audio past the current
     * position, but always at least one block.
     */
    public final long computeRangeEnd(StreamSession s, long start, boolean prepareOnly, boolean fullOnly) {
        long max = fullOnly ? 1048576L : prepareOnly ? (s.throughput == 0.0 ? 16_384 : 1048576) : 262_144;
        if (!prepareOnly && !fullOnly && s.info.total > 0 && s.info.duration > 0) {
            max = Math.min(max, Math.max(16_384, s.info.total * 30_000 / s.info.duration));
        }
        long e = Math.min((long) s.info.total - 1, start + max - 1);
        if (!prepareOnly && !fullOnly && s.info.total > 0 && s.info.duration > 0) {
            long playPos = s.positionMs + 30_000;
            long cap = Math.min(s.info.total, playPos * s.info.total / s.info.duration);
            e = Math.min(e, Math.max(start + 16_383, cap - 1L));
        }
        // Stop early at the first following block that is already stored
        int block = (int) (start / 16_384);
        long boundary;
        do {
            block++;
            boundary = block * 16_384L;
            if (boundary > e) return e;
        } while (disk.blockSize(s.info, block) <= 0);
        return boundary - 1L;
    }

    /**
     * Merges the incoming metadata: isLong can only turn on, complete follows the new value, and
     * metadata is written only when it changed.
     */
    public final StreamSession getSession(CacheEntry protoInfo, String url) throws IOException {
        CacheEntry cached;
        synchronized (disk) {
            cached = (CacheEntry) disk.entries.get(protoInfo.key);
        }
        if (cached == null) {
            disk.writeMeta(protoInfo);
            cached = protoInfo;
        } else {
            boolean changed = false;
            if (protoInfo.isLong && !cached.isLong) {
                changed = true;
                cached.isLong = true;
            }
            if (cached.complete != protoInfo.complete) {
                changed = true;
                cached.complete = protoInfo.complete;
            }
            if (changed) {
                disk.writeMeta(cached);
            }
        }
        // computeIfAbsent keeps one session per key; the factory runs only when none exists yet.
        StreamSession session = (StreamSession) sessions.computeIfAbsent(protoInfo.key, new StreamSessionFactory(this, cached, url));
        // An existing session takes a newly given non-empty URL.
        if (url != null && !url.isEmpty()) {
            session.url = url;
        }
        return session;
    }

    /**
     * A running writer that covers the requested offset is kept unless it is preload-only and this
     * request is not a prepare; prepare requests never displace a writer, and a download request
     * does not displace a non-preload writer in another mode.
     */
    public final synchronized void startFill(StreamSession session, long requested, boolean prepare, String priorityFlag, String urlOverride) {
        if (closed || session.closed) return;
        CacheFillTask active = session.activeWriter;
        if (active != null) {
            if (requested >= active.position && requested <= active.end && (prepare || !active.preloadOnly)) return;
            if (prepare) return;
            if (priorityFlag.equals("download") && !active.preloadOnly && !active.mode.equals("download")) return;
            cancelFill(session);
        }
        // Rounds down to the block start, then skips bytes already held; requested 40,000 with
        // 5,000 cached in block 2 starts at 37,768.
        long from = session.info.total < 0 ? 0L : requested / 16_384 * 16_384;
        if (session.info.total > 0) {
            from += cachedLength(session, (int) (from / 16_384));
        }
        long end = session.info.total < 0 ? 0L : computeRangeEnd(session, from, prepare, priorityFlag.equals("download"));
        // Nothing is fetched when the range is empty, e.g. when the block is already fully cached
        // at the end of the item.
        if (end < from) return;
        // The task keeps the session's generation at creation; release increments it.
        CacheFillTask task = new CacheFillTask(this, session, from, end, prepare, session.generation, priorityFlag, urlOverride);
        session.activeWriter = task;
        fillPool.execute(task);
    }

    /**
     * Re-selecting the same session and tag only marks it ready; switching releases the previous
     * session, clears its marked ranges and restarts the new session's timing.
     */
    public final synchronized void setCurrent(StreamSession session, Object tag) {
        if (currentSession == session && currentTag == tag) {
            session.ready = true;
            return;
        }
        if (currentSession != null) {
            release(currentSession);
            currentSession.ready = false;
            disk.unmarkRange("play");
            disk.unmarkRange("header");
        }
        currentSession = session;
        currentTag = tag;
        session.ready = true;
        session.currentSince = SystemClock.elapsedRealtime();
        session.rebufferStart = 0;
        session.maxSize = 0;
        session.stalled = false;
    }

    /**
     * Unmarks the ranges even when no session was current.
     */
    public final synchronized void clearCurrent() {
        if (currentSession != null) {
            currentSession.ready = false;
            release(currentSession);
            currentSession = null;
        }
        currentTag = null;
        disk.unmarkRange("play");
        disk.unmarkRange("header");
    }

    @Override
    public final void close() {
        // Setting closed first makes startFill and isReadyToFill refuse new fills while existing
        // ones are cancelled.
        closed = true;
        clearCurrent();
        for (StreamSession v : (Collection<StreamSession>) sessions.values()) {
            cancelFill(v);
        }
        // shutdownNow also interrupts fill tasks already running.
        fillPool.shutdownNow();
        // Queued work is dropped, and any Future among it is cancelled so nothing waits on it.
        List<Runnable> pending = singlePool.shutdownNow();
        for (Runnable r : pending) {
            if (r instanceof Future) {
                ((Future) r).cancel(false);
            }
        }
        disk.unmarkRange("header");
    }

    /**
     * Takes the larger of the stored block size and the in-memory chunk length.
     */
    public final int cachedLength(StreamSession session, int block) {
        int result = disk.blockSize(session.info, block);
        synchronized (session.chunks) {
            byte[] cf = (byte[]) session.chunks.get(block);
            if (cf != null) {
                result = Math.max(result, cf.length);
            }
        }
        return result;
    }

    /**
     * Bumps the generation; a fill in "download" mode survives, any other is cancelled, and
     * threads waiting on the session are woken.
     */
    public final synchronized void release(StreamSession session) {
        session.generation++;
        if (session.activeWriter == null || !session.activeWriter.mode.equals("download")) {
            cancelFill(session);
        }
        session.rebufferStart = 0;
        session.pendingError = null;
        synchronized (session) {
            session.notifyAll();
        }
    }

    /**
     * Detaching activeWriter before signalling means startFill sees no writer even while the old
     * task is still winding down.
     */
    public final synchronized void cancelFill(StreamSession session) {
        CacheFillTask active = session.activeWriter;
        session.activeWriter = null;
        if (active != null) {
            active.cancelled = true;
            RequestControl request = active.request;
            request.cancelled = true;
            CloseAction action = request.disconnect;
            // The compare-and-set lets only one caller run the disconnect action, and it runs on
            // cachedPool rather than under the store lock.
            if (action != null && request.disconnectClaimed.compareAndSet(false, true)) {
                cachedPool.execute(action);
            }
        }
        session.pendingError = null;
        synchronized (session) {
            session.notifyAll();
        }
    }

    /**
     * Removing from the map first means a later getSession builds a fresh session; the old one is
     * marked closed, stopped, un-selected, and its disk entry and in-memory chunks are dropped.
     */
    public final synchronized void removeSession(String key) throws IOException {
        StreamSession s = (StreamSession) sessions.remove(key);
        if (s != null) {
            s.closed = true;
            cancelFill(s);
            release(s);
            if (currentSession == s) {
                clearCurrent();
            }
            disk.removeEntry(s.info);
            synchronized (s.chunks) {
                s.chunks.clear();
            }
        }
    }
}
