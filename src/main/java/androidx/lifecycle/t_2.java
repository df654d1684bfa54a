package androidx.lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An observable value for the main thread. Each observer gets every value once, including the
 * value already set when it comes.
 */
public abstract class t_2 {
    // Each observer with the version of the last value it got.
    private final Map<u_2, Integer> observers = new LinkedHashMap<>();
    private Object value;
    private int version = -1;

    /** Observe; an observer already registered is left as it is. */
    public void d(m_2 owner, u_2 observer) {
        if (observers.containsKey(observer)) {
            return;
        }
        observers.put(observer, -1);
        if (observers.size() == 1) {
            f();
        }
        dispatch(observer);
    }

    /** Remove the observer; g runs when it was the last. */
    public void i(u_2 observer) {
        if (observers.remove(observer) != null && observers.isEmpty()) {
            g();
        }
    }

    /** The first observer came. */
    public void f() {
    }

    /** The last observer went. */
    public void g() {
    }

    public void setValue(Object value) {
        this.value = value;
        version++;
        for (u_2 observer : new ArrayList<>(observers.keySet())) {
            dispatch(observer);
        }
    }

    private void dispatch(u_2 observer) {
        Integer seen = observers.get(observer);
        if (seen != null && seen < version) {
            observers.put(observer, version);
            observer.h(value);
        }
    }
}
