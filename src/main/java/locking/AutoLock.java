package locking;

import java.util.concurrent.locks.ReentrantLock;

/** A reentrant lock whose acquire() gives a scope that releases it on close. */
public final class AutoLock {
    private final ReentrantLock lock = new ReentrantLock();

    public final LockScope acquire() {
        this.lock.lock();
        return new LockScope(this.lock);
    }
}
