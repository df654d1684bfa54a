/*
 * Stores a multi-element context as a left-leaning chain in which each node pairs a left context
 * with one element. Lookups walk from the newest element leftward, fold visits elements oldest
 * first, and merging goes through ContextOperations kind 1, which keeps any interceptor last.
 */
package coroutines.context

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element

public class CombinedContext(
        public val left: CoroutineContext,
        public val element : Element
) : CoroutineContext, Serializable {
    /**
     * Two chains are equal only when they have the same length and each element here is found,
     * equal, under its key in the other, so element order does not matter.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        var s = this
        // Starts at 2 because the innermost node carries two elements, its element and its
        // non-combined left; for [A, B, C] the walk follows one link and ends at 3.
        var count = 2
        while (true) {
            val left = s.left
            if (left is CombinedContext) {
                s = left
                count++
            } else break
        }
        if (other is CombinedContext) {
            var s2: CombinedContext = other
            var count2 = 2
            while (true) {
                val segment = s2.left
                if (segment is CombinedContext) {
                    s2 = segment
                    count2++
                } else break
            }
            if (count2 == count) {
                // Every element of this context must be present in the other one
                var current = this
                while (true) {
                    val element = current.element
                    if (other[element.key] != element) return false
                    val left = current.left
                    if (left !is CombinedContext) {
                        left as Element
                        return other[left.key] == left
                    }
                    current = left
                }
            }
        }
        return false
    }

    /**
     * Summing the hashes gives the same value whatever the element order, in line with equals.
     */
    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    public override fun plus(context: CoroutineContext): CoroutineContext =
            if (context === EmptyContext) this else context.fold<Any?>(this, ContextOperations(1)) as CoroutineContext

    public override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
            operation(left.fold(initial, operation), element)
  /**
   * The newest element is checked first, so if a key occurs twice the rightmost one wins.
   */
  public override operator fun <E : Element> get(key: CoroutineContext.Key<E>): E? {
        var current = this
        while (true) {
            current.element[key]?.let { return it }
            val left = current.left
            if (left is CombinedContext) {
                current = left
            } else {
                return left[key]
            }
        }
        }

    /**
     * Returns this same instance when the key is absent; if removal leaves an empty left, the lone
     * element is returned rather than a new node.
     */
    public override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        val result = this.element.get(key)
        val segment = (this.left)
        return if (result != null) segment else {
            val left = segment.minusKey(key)
            if (left === segment) this else if (left === EmptyContext) element else CombinedContext(left, element)
        }
    }

    public override fun toString(): String = "[" + fold("") { a, b -> if (a.isEmpty()) b.toString() else "$a, $b" } + "]"
 }
