package com.google.android.gms.internal.auth;

import kotlin.coroutines.CoroutineContext;

import coroutines.context.EmptyContext;

/** Context helpers for single elements, and network state events. */
public final class j_2 {
    /** minusKey of a single element: empty when its key matches, else the element itself. */
    public static CoroutineContext z(CoroutineContext.Element element, CoroutineContext.Key<?> key) {
        return element.getKey() == key ? EmptyContext.INSTANCE : element;
    }

    /** get of a single element: the element when its key matches, else null. */
    public static CoroutineContext.Element p(CoroutineContext.Element element, CoroutineContext.Key<?> key) {
        return element.getKey() == key ? element : null;
    }
}
