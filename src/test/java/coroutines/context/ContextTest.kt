package coroutines.context

import android.content.ContextWrapper
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlinx.coroutines.asContextElement
import org.junit.Assert.*
import org.junit.Test
import state.ThreadStateSnapshot

class ContextTest {
    class E(val name: String, key: CoroutineContext.Key<*>) : AbstractContextElement(key) {
        override fun toString() = name
    }
    object KA : CoroutineContext.Key<E>
    object KB : CoroutineContext.Key<E>
    object KC : CoroutineContext.Key<E>
    object I : AbstractContextElement(ContinuationInterceptor), ContinuationInterceptor {
        override fun <T> interceptContinuation(continuation: Continuation<T>) = continuation
        /**
         * Both supertypes supply get and minusKey, so Kotlin requires the choice to be explicit;
         * the element's versions are used.
         */
        override fun <E : Element> get(key: CoroutineContext.Key<E>): E? = super<AbstractContextElement>.get(key)
        override fun minusKey(key: CoroutineContext.Key<*>) = super<AbstractContextElement>.minusKey(key)
        override fun toString() = "I"
    }
    val a = E("a", KA)
    val b = E("b", KB)
    val c = E("c", KC)

    @Test fun contexts() {
        val ctx = EmptyContext + a + I + b
        // The interceptor prints last and is held as the outermost element even though b was added
        // after it.
        assertEquals("[a, b, I]", ctx.toString())
        assertSame(I, (ctx as CombinedContext).element)
        assertSame(b, ctx[KB])
        assertNull(ctx[KC])
        assertEquals("[b, I]", ctx.minusKey(KA).toString())
        // Equality and hash code do not depend on the order the elements were added.
        assertEquals(ctx, b + I + a)
        assertEquals(ctx.hashCode(), (b + I + a).hashCode())
        assertEquals(3, ctx.fold(0, ContextOperations(7)))

        val t1 = ThreadLocal<String>().asContextElement("1")
        val t2 = ThreadLocal<String>().asContextElement("2")
        assertEquals(0, a.fold<Any?>(0, ContextOperations(8)))
        // With one thread-local element, the fold returns that element itself; with two, the test
        // expects the count 2 instead.
        assertSame(t1, (a + t1 + b).fold<Any?>(0, ContextOperations(8)))
        assertEquals(2, (a + t1 + b + t2).fold<Any?>(0, ContextOperations(8)))
        assertSame(t1, (a + t1 + b + t2).fold<Any?>(null, ContextOperations(9)))
        val snapshot = ThreadStateSnapshot()
        assertSame(snapshot, (a + t1).fold<Any?>(snapshot, ContextOperations(10)))

        var runs = 0
        // These two operations run the given block, each exactly once here.
        ContextOperations(2)(ContextWrapper(null), { runs++ })
        ContextOperations(3)(ContextWrapper(null), { runs++ })
        assertEquals(2, runs)
    }

    @Test fun plusAndMinusRules() {
        assertSame(a, EmptyContext + a)
        assertSame(a, a + EmptyContext)
        // Adding an element under a key already present drops the old one, and the new one moves
        // to the end of the printed order.
        val replaced = a + b + E("a2", KA)
        assertEquals("[b, a2]", replaced.toString())
        assertEquals("a2", replaced[KA].toString())
        val ab = a + b
        // Removing a key that is absent returns the same instance unchanged.
        assertSame(ab, ab.minusKey(KC))
        assertSame(a, ab.minusKey(KB))
        assertSame(b, ab.minusKey(KA))
        assertSame(EmptyContext, a.minusKey(KA))
        assertEquals(ab, (a + b + c).minusKey(KC))
        assertNotEquals(ab, a + b + c)
        assertNotEquals(a + b + c, ab)
        assertNotEquals(ab, a + c)
    }
}
