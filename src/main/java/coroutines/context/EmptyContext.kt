/*
 * Is the context with no elements: lookups give null, fold returns the initial value, and adding
 * returns the other context unchanged, which the other classes detect by identity.
 */
package coroutines.context

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element

public object EmptyContext : CoroutineContext, Serializable {

    public override operator fun <E : Element> get(key: CoroutineContext.Key<E>): E? = null

    public override fun <R> fold(initial: R, operation: (R, Element) -> R): R = initial

    public override fun plus(context: CoroutineContext): CoroutineContext = context

    public override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext = this

    public override fun hashCode(): Int = 0

    public override fun toString(): String = "EmptyCoroutineContext"
}
