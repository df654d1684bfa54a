/*
 * Blocks a caller until a flush completes or the timeout passes. A single-count latch carries the
 * signal, and await reports whether the signal arrived in time.
 */
package media.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import media.hints.Awaitable;
import media.hints.Cancellable;
import media.hints.Flushable;

/**
 * A hint which can be used to wait/block until a flush has been completed or the timeout
 * has elapsed.
 */
public final class BlockingFlushHint implements Awaitable, Cancellable, Flushable
{
  public final long timeoutMs;
  /**
   * Starts at one, so await returns true as soon as the latch is counted down once.
   */
  public final CountDownLatch latch;
  public final Logger logger;
  public final AtomicReference ref;

  public BlockingFlushHint(long timeoutMs, Logger logger) {
    this.timeoutMs = timeoutMs;
    this.latch = new CountDownLatch(1);
    this.logger = logger;
    this.ref = new AtomicReference<>();
  }

  @Override
  public final boolean await() {
    try {
      // Returns false if timeoutMs elapses before the countdown.
      return latch.await(timeoutMs, TimeUnit.MILLISECONDS);
    } catch (final InterruptedException e) {
      // Restores the interrupt status so callers further up still see the interruption after false
      // is returned.
      Thread.currentThread().interrupt();
      logger.logException(LogLevel.ERROR, "Exception while awaiting for flush in BlockingFlushHint", e);
      return false;
    }
  }
}
