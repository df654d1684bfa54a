/*
 * Exercises the transport runtime's singleton lifecycle, the factories it builds for an endpoint,
 * the serializer registry, the main-thread and background executors, and closing a built
 * component. Each test that needs a runtime goes through runtime(). That helper clears the static
 * instance first, so tests do not depend on their order or on a runtime left by an earlier test.
 */
package app.transport;

import static org.junit.Assert.*;

import android.os.Looper;
import api.Encoding;
import delivery.Transport;
import endpoint.EndpointConfig;
import inject.Provider;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import storage.LocalEventStore;

@RunWith(RobolectricTestRunner.class)
public class TransportRuntimeTest {
    private TransportRuntime runtime() {
        // Clearing the static instance first lets getInstance be checked for its uninitialized
        // failure and keeps one test's runtime from leaking into the next.
        TransportRuntime.INSTANCE = null;
        assertEquals("Not initialized!", assertThrows(IllegalStateException.class, TransportRuntime::getInstance).getMessage());
        TransportRuntime.initialize(RuntimeEnvironment.getApplication());
        return TransportRuntime.getInstance();
    }

    @Test
    public void initializeBuildsOnceAndRunsStartUp() throws Exception {
        TransportRuntime rt = runtime();
        FileFetchTask component = TransportRuntime.INSTANCE;
        // A second initialize must leave the same component in place, so the check compares
        // identities rather than equality.
        TransportRuntime.initialize(RuntimeEnvironment.getApplication());
        assertSame(component, TransportRuntime.INSTANCE);
        assertSame(rt, TransportRuntime.getInstance());
        // Start-up work finishes asynchronously; the latch wait gives it up to five seconds before
        // the test fails.
        assertTrue(rt.scheduler.contextsScheduled.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void factoryContextAndEncodings() {
        TransportRuntime rt = runtime();
        TransportFactory f = rt.createFactory(new EndpointConfig("https://h/p", "k"));
        assertEquals("cct", f.transportContext.backendName);
        // The extras take the form "1$" + URL + "\" + key, so a null key leaves a trailing
        // backslash, as the next line shows for the URL "e".
        assertEquals("1$https://h/p\\k", new String(f.transportContext.extras));
        assertEquals("1$e\\", new String(rt.createFactory(new EndpointConfig("e", null)).transportContext.extras));
        Transport t = f.newTransport("n", new Encoding("json"), null);
        assertSame(f.transportContext, t.context);
        assertSame(rt, t.runtime);
        // An unsupported encoding must fail, and the message has to name the rejected value and
        // both accepted ones.
        String msg = assertThrows(IllegalArgumentException.class, () -> f.newTransport("n", new Encoding("xml"), null)).getMessage();
        assertTrue(msg, msg.contains("xml") && msg.contains("proto") && msg.contains("json"));
    }

    @Test
    public void registryHasOneEncoderPerClassAndNoDecoders() {
        Map enc = (Map) SerializerRegistry.registry.a;
        assertEquals(7, enc.size());
        assertSame(BatchEncoder.INSTANCE, enc.get(model.Batch.class));
        assertSame(StatusEncoder.INSTANCE, enc.get(model.Status.class));
        assertTrue(((Map) SerializerRegistry.registry.b).isEmpty());
    }

    @Test
    public void executors() throws Exception {
        Thread[] ran = new Thread[1];
        new MainThreadExecutor().execute(() -> ran[0] = Thread.currentThread());
        ShadowLooper.idleMainLooper();
        assertSame(Looper.getMainLooper().getThread(), ran[0]);

        ExecutorService pool = Executors.newSingleThreadExecutor();
        // Running on a separate pool lets the task fail off the main thread, and the failure is
        // expected to end up as a log entry under the "Executor" tag.
        new MainThreadExecutor(pool).execute(() -> { throw new IllegalStateException("boom"); });
        // Shutting down and awaiting termination ensures the failing task has finished before the
        // log is read.
        pool.shutdown();
        assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals("Background execution failure.", ShadowLog.getLogsForTag("Executor").get(0).msg);
        // WrappedRunnable, by contrast, lets the exception reach its caller.
        assertThrows(IllegalStateException.class, () -> new WrappedRunnable(() -> { throw new IllegalStateException(); }, 1).run());
    }

    @Test
    public void closingComponentClosesStore() {
        RuntimeBuilder b = new RuntimeBuilder();
        b.context = RuntimeEnvironment.getApplication();
        FileFetchTask c = b.build();
        // The store is taken from the rateLimits provider before close so its flag can be checked
        // afterwards.
        LocalEventStore store = (LocalEventStore) ((Provider) c.rateLimits).get();
        c.close();
        assertTrue(store.closed);
    }
}
