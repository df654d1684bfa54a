/*
 * Supplies the fold callbacks that the context classes use, with kind choosing the behaviour and
 * each branch casting its arguments to the types it expects. Kind 0 builds a comma-separated list,
 * kind 1 merges an element into a context, and the other kinds count, search or pass values
 * through.
 */
package coroutines.context

import android.content.Context
import com.adivery.sdk.B_2
import com.adivery.sdk.p_2
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import state.ThreadStateSnapshot
import threading.ThreadStateElement

// Two-argument operation whose behaviour is selected by kind; used as fold operation.
public class ContextOperations(public val kind: Int) : (Any?, Any?) -> Any? {
    /** @suppress **/
    @Suppress("UNCHECKED_CAST")
    override fun invoke(a: Any?, b: Any?): Any? = when (kind) {
        0 -> {
            a as String
            b as Element
            if (a.isEmpty()) b.toString() else "$a, $b"
        }
        // Removes any earlier element with the same key, appends the new one and moves an
        // interceptor to the end; for example, [I, A] plus B gives [[A, B], I].
        1 -> {
            val result = a as CoroutineContext
            val element = b as Element
            val removed = result.minusKey(element.key)
            if (removed === EmptyContext) element else {
                // Keep the interceptor as the last element of the combined context
                val interceptor = removed[ContinuationInterceptor]
                if (interceptor == null) CombinedContext(removed, element) else {
                    val left = removed.minusKey(ContinuationInterceptor)
                    if (left === EmptyContext) CombinedContext(element, interceptor) else
                        CombinedContext(CombinedContext(left, element), interceptor)
                }
            }
        }
        2 -> B_2.e(a as Context, b as () -> Unit)
        3 -> p_2.a(a as Context, b as () -> Unit)


        5 -> (a as CoroutineContext).plus(b as Element)
        6 -> (a as CoroutineContext).plus(b as Element)
        // Counts elements, adding one to the running total at each fold step.
        7 -> {
            val count = a as Int
            b as Element
            count + 1
        }
        8 -> (b as Element).let { segment ->
            if (segment !is ThreadStateElement) a else
                (a as? Int ?: 1).let { if (it == 0) segment else it + 1 }
        }
        // Keeps the first ThreadStateElement met in fold order and ignores any later ones.
        9 -> {
            val found = a as ThreadStateElement?
            b as Element
            found ?: b as? ThreadStateElement
        }
        4 -> (a as Boolean).also { b as Element }
        else -> (a as ThreadStateSnapshot).also { b as Element }
    }

}
