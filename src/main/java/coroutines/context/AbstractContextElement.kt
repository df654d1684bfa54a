package coroutines.context

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key as ElementKey

public abstract class AbstractContextElement(final override val key: ElementKey<*>) : Element {
    /**
     * Adding an empty context returns this element unchanged; otherwise the other context is
     * folded onto this one, replacing any element with the same key.
     */
    final override fun plus(context: CoroutineContext): CoroutineContext =
            if (context === EmptyContext) this else context.fold<Any?>(this, ContextOperations(1)) as CoroutineContext

    final override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
            operation(initial, this)

    public override fun minusKey(key: ElementKey<*>): CoroutineContext =
            if (this.key === key) EmptyContext else this

    @Suppress("UNCHECKED_CAST")
    public override fun <E : Element> get(key: ElementKey<E>): E? =
            if (this.key === key) this as E else null
}
