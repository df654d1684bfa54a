/*
 * Reads session audio bytes from the cache, blocking until a fill task supplies them. When the
 * block holding offset has bytes past it, read copies them out. Otherwise it throws any pending
 * error, asks cacheStore.startFill for the range at offset, and waits on the session monitor in 75
 * ms steps, which CacheFillTask's notifyAll ends early. Closing this stream, the store or the
 * session, or a generation change outside "download" mode, ends the wait.
 */
package app.audio.stream;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

public final class CacheInputStream implements Closeable {
    public volatile boolean closed;
    public final CacheStore cacheStore;
    /**
     * Absolute byte position of the next read, advanced by read and set by remaining.
     */
    public long offset;
    public final String mode;
    public final StreamSession session;
    public final String url;

    public CacheInputStream(CacheStore cache, StreamSession session, String mode, String url) {
        this.cacheStore = cache;
        this.session = session;
        this.mode = mode;
        this.url = url;
    }

    /**
     * Sets the read position to proposed and returns total minus proposed; for example a total of
     * 1000000 and proposed 250000 give 750000.
     */
    public final long remaining(long proposed) throws IOException {
        offset = 0;
        closed = false;
        // Reading one byte forces the total length to become known.
        if (session.info.total < 0) read(new byte[1], 0, 1);
        offset = proposed;
        return session.info.total - proposed;
    }

    @Override
    public final void close() {
        closed = true;
        synchronized (session) {
            session.notifyAll();
        }
    }

    public final int read(byte[] target, int start, int count) throws IOException {
        if (count == 0) return 0;
        int observedGeneration = session.generation;
        boolean waited = false;
        long lastProgress = System.nanoTime();
        long lastDownloaded = session.bytesDownloaded;
        final long timeoutNanos = TimeUnit.SECONDS.toNanos(30);
        while (!closed && !cacheStore.closed && !session.closed && !Thread.currentThread().isInterrupted() && (mode.equals("download") || observedGeneration == session.generation)) {
            long length = session.info.total;
            // End of stream is reported only once the total is known; while it is unknown, reading
            // continues.
            if (length >= 0 && offset >= length) return -1;
            int chunk = (int) (offset / 16384L);
            int shift = (int) (offset % 16384L);
            byte[] block = CacheStore.readBlock(cacheStore, session, chunk);
            // A read returns at most what the block holds past shift: offset 20000 with a
            // 10000-byte block gives shift 3616 and up to 6384 bytes.
            if (block.length > shift) {
                int read = Math.min(count, block.length - shift);
                System.arraycopy(block, shift, target, start, read);
                offset += read;
                session.cacheReadBytes += read;
                // Bytes served after at least one wait count as waitedBytes, the rest as
                // directBytes.
                if (waited) {
                    session.waitedBytes += read;
                } else {
                    session.directBytes += read;
                }
                return read;
            }
            // A pending error is thrown once and cleared, so the next read tries again.
            if (session.pendingError != null) {
                IOException error = session.pendingError;
                session.pendingError = null;
                throw error;
            }
            if (session.stalled && mode.equals("stream")) {
                session.reset = false;
            }
            cacheStore.startFill(session, offset, false, mode, url);
            CacheFillTask writer = session.activeWriter;
            if (writer != null && writer.failure != null) {
                throw new IOException("Audio range unavailable");
            }
            // The deadline restarts whenever the download makes progress.
            long downloadedNow = session.bytesDownloaded;
            if (downloadedNow > lastDownloaded) {
                lastProgress = System.nanoTime();
                lastDownloaded = downloadedNow;
            }
            // The read fails after 30 seconds without bytesDownloaded growing.
            if (System.nanoTime() - lastProgress > timeoutNanos) {
                throw new IOException("Audio read deadline exceeded");
            }
            synchronized (session) {
                try {
                    session.wait(75L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Audio read cancelled");
                }
                waited = true;
            }
        }
        // Reached when a stream, store or session is closed, the thread is interrupted, or the
        // generation changed outside "download" mode.
        throw new InterruptedIOException("Audio read cancelled");
    }
}
