/*
 * Base for a context that is a single element: it serves as its own one-entry context, folds by
 * applying the operation to itself once, and answers get and minusKey only for its own key,
 * matched by identity.
 */
package coroutines.context

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element

public abstract class AbstractContextElement(final override val key: CoroutineContext.Key<*>) : Element {
    /**
     * Adding folds each incoming element into this one through ContextOperations kind 1.
     */
    final override fun plus(context: CoroutineContext): CoroutineContext =
            if (context === EmptyContext) this else context.fold<Any?>(this, ContextOperations(1)) as CoroutineContext

    final override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
            operation(initial, this)

    public override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext =
            if (this.key === key) EmptyContext else this

    @Suppress("UNCHECKED_CAST")
    public override fun <E : Element> get(key: CoroutineContext.Key<E>): E? =
            if (this.key === key) this as E else null
}
