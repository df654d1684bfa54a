/*
 * Wraps a fetched response body with its length and etag; compareAndSet on closed makes close run
 * onClose and close the stream at most once, even when CacheFillTask closes a response twice.
 */
package app.audio.stream;

import tasks.CloseAction;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ResponseStream implements Closeable {
    public final InputStream stream;
    public final long length;
    public final String etag;
    public final AtomicBoolean closed = new AtomicBoolean();
    public final CloseAction onClose;

    public ResponseStream(InputStream stream, long length, String etag, CloseAction onClose) {
        this.stream = stream;
        this.length = length;
        this.etag = etag;
        this.onClose = onClose;
    }

    @Override
    public final void close() {
        if (closed.compareAndSet(false, true)) {
            onClose.run();
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }
}
