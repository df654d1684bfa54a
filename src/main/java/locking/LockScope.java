package locking;

import java.util.concurrent.locks.Lock;

/** One hold of an AutoLock; close() releases it. */
public final class LockScope implements AutoCloseable {
    private final Lock lock;

    public LockScope(Lock lock) {
        this.lock = lock;
    }

    @Override
    public final void close() {
        this.lock.unlock();
    }
}
