/*
 * Drives MapProcessor.process from Java with a hand-built continuation. It checks that process
 * returns each item's value under its key and suspends while an item's mutex is held. It also
 * checks that the result is later handed to the completion and that every mutex ends up unlocked.
 */
package mapping;

import static org.junit.Assert.*;

import java.util.LinkedHashMap;
import java.util.Map;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.MutexKt;
import org.junit.Test;

public class MapProcessorTest {
    private final Object[] done = new Object[1];
    /**
     * The outer continuation records the result the resumed coroutine delivers in done[0]. With
     * EmptyCoroutineContext there is no dispatcher, so in the second test the result is already
     * there when unlock returns.
     */
    private final ContinuationImpl completion = new ContinuationImpl(new Continuation<Object>() {
        public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
        public void resumeWith(Object result) { done[0] = result; }
    }) {
        protected Object invokeSuspend(Object result) { return result; }
    };
    private final MapItem a = new MapItem(MutexKt.Mutex(false), 1);
    private final MapItem b = new MapItem(MutexKt.Mutex(false), 2);

    private MapProcessor processor() {
        Map<String, MapItem> items = new LinkedHashMap<>();
        items.put("a", a);
        items.put("b", b);
        return new MapProcessor(items);
    }

    @Test
    public void processReturnsValues() {
        assertEquals(Map.of("a", 1, "b", 2), processor().process(completion));
        assertFalse(a.mutex.isLocked() || b.mutex.isLocked());
    }

    @Test
    public void suspendsOnHeldMutexAndResumes() {
        // The test holds b's mutex itself with a null owner, so process has to wait for it.
        // Because b.value is changed to 3 before the unlock and the result shows 3, the map is
        // built from values read after each lock is taken.
        assertTrue(b.mutex.tryLock(null));
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), processor().process(completion));
        assertNull(done[0]);
        b.value = 3;
        b.mutex.unlock(null);
        assertEquals(Map.of("a", 1, "b", 3), done[0]);
        assertFalse(a.mutex.isLocked() || b.mutex.isLocked());
    }
}
