package storage;

import java.io.Closeable;

/** The runtime's event store; closed with the runtime component. */
public final class LocalEventStore implements Closeable {
    public volatile boolean closed;

    @Override
    public final void close() {
        this.closed = true;
    }
}
