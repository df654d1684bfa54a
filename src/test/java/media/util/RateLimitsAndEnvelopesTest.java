/*
 * Robolectric tests of FileFetchTask's rate-limit bookkeeping, its sending of cached envelopes
 * through an executor, and BlockingFlushHint's timed wait. A shared logger turns every call into a
 * "LEVEL message" string, and the tests assert on those strings.
 */
package media.util;

import static org.junit.Assert.*;

import app.transport.FileFetchTask;
import callbacks.CallbackHolder;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RateLimitsAndEnvelopesTest {
    /**
     * A CopyOnWriteArrayList is used because in cachedEnvelopes the executor thread may log while
     * the test thread reads the list.
     */
    final List<String> logs = new CopyOnWriteArrayList<>();
    final Logger logger = new Logger() {
        public void log(LogLevel l, String m, Object... a) { logs.add(l + " " + m); }
        public void logException(LogLevel l, String m, Throwable t) { logs.add(l + " " + m + " " + t.getClass().getSimpleName()); }
    };

    /**
     * Builds an absolute deadline relative to now; a negative ms gives a time already in the past.
     */
    static Date in(long ms) { return new Date(System.currentTimeMillis() + ms); }

    @Test
    public void rateLimits() {
        FileFetchTask t = new FileFetchTask(new Options(null, logger, null));
        t.applyRateLimit(Category.Error, in(60_000));
        assertTrue(t.isRateLimited(Category.Error));
        assertFalse(t.isRateLimited(Category.Session) || t.isRateLimited(Category.Unknown));
        Object timer = t.timer;
        Date stored = (Date) ((Map) t.rateLimits).get(Category.Error);
        // The stored limit is 60 s away and this new one is only 1 s away, so the shorter one does
        // not replace it: the very same Date instance is still stored.
        t.applyRateLimit(Category.Error, in(1000));
        assertSame(stored, ((Map) t.rateLimits).get(Category.Error));
        // Category.All limits every category, including Unknown and Session. It reuses the timer
        // already running rather than starting another.
        t.applyRateLimit(Category.All, in(60_000));
        assertTrue(t.isRateLimited(Category.Unknown) && t.isRateLimited(Category.Session));
        assertSame(timer, t.timer);
        // close drops the timer. A limit applied afterwards creates a new timer instance.
        t.close();
        assertNull(t.timer);
        t.applyRateLimit(Category.Session, in(120_000));
        assertNotNull(t.timer);
        assertNotSame(timer, t.timer);
        t.close();
    }

    @Test
    public void limitEndIsInclusiveAndPastLimitsLapse() {
        FileFetchTask past = new FileFetchTask(new Options(null, logger, null));
        past.applyRateLimit(Category.Error, in(-1000));
        assertFalse(past.isRateLimited(Category.Error));
        // Repeats until the limit is set and checked within the same millisecond, so that the
        // deadline truly equals now. Then it asserts that the end instant itself still counts as
        // limited.
        while (true) {
            FileFetchTask t = new FileFetchTask(new Options(null, logger, null));
            long now = System.currentTimeMillis();
            t.applyRateLimit(Category.Error, new Date(now));
            boolean limited = t.isRateLimited(Category.Error);
            t.close();
            if (System.currentTimeMillis() == now) { assertTrue(limited); return; }
        }
    }

    @Test
    public void cachedEnvelopes() throws Exception {
        File dir = Files.createTempDirectory("cache").toFile();
        // The files are written b first, then a, alongside a subdirectory. The sends come out as A
        // then B, so the order follows the names and not the write order, and the subdirectory
        // sends nothing.
        Files.write(new File(dir, "b").toPath(), "B".getBytes());
        Files.write(new File(dir, "a").toPath(), "A".getBytes());
        new File(dir, "sub").mkdir();
        List<String> sent = new CopyOnWriteArrayList<>();
        Hub hub = e -> sent.add(new String(e));
        ExecutorService pool = Executors.newSingleThreadExecutor();
        new FileFetchTask(new CallbackHolder(null)).sendCachedEnvelopes(hub, new Options(dir.getPath(), logger, pool));
        pool.shutdown();
        assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(List.of("A", "B"), sent);
        // The first send registers this integration name on the shared registry.
        assertTrue(IntegrationRegistry.getInstance().integrations.contains("SendCachedEnvelopeFireAndForget"));

        logs.clear();
        // The pool was shut down above, so the submit is rejected. The rejection is logged as the
        // second line, with the exception's class name appended.
        new FileFetchTask(new CallbackHolder(null)).sendCachedEnvelopes(hub, new Options(dir.getPath(), logger, pool));
        assertEquals("ERROR Failed to call the executor. Cached events will not be sent. Did you call Sentry.close()? RejectedExecutionException", logs.get(1));

        logs.clear();
        // With no cache dir path, an INFO line and then an ERROR line are logged and nothing is
        // sent. The sent count stays at the two earlier envelopes.
        new FileFetchTask(new CallbackHolder(null)).sendCachedEnvelopes(hub, new Options(null, logger, null));
        assertEquals(List.of("INFO No cached dir path is defined in options.", "ERROR No cache dir path is defined in options."), logs);
        assertEquals(2, sent.size());
    }

    @Test
    public void flushHint() throws Exception {
        BlockingFlushHint hint = new BlockingFlushHint(5000, logger);
        // Another thread releases the latch after about 50 ms, well inside the 5 s wait, so await
        // gives true. A 20 ms hint that nobody counts down times out and gives false.
        new Thread(() -> { sleep(50); hint.latch.countDown(); }).start();
        assertTrue(hint.await());
        assertFalse(new BlockingFlushHint(20, logger).await());
        // With the interrupt flag already set, await fails, logs the exception and leaves the flag
        // set. Thread.interrupted then reads the flag and clears it, so later tests are
        // unaffected.
        Thread.currentThread().interrupt();
        assertFalse(new BlockingFlushHint(5000, logger).await());
        assertTrue(Thread.interrupted());
        assertTrue(logs.get(0).startsWith("ERROR Exception while awaiting for flush"));
    }

    /**
     * Wraps InterruptedException so the sleep can run inside a Runnable lambda.
     */
    static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); } }
}
