// Stands in for androidx.lifecycle's MutableLiveData, which is served only as an AAR: its observer
// bookkeeping, with no Lifecycle behind the owner.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An observable value for the main thread. Each observer gets every value once, including the
 * value already set when it comes.
 */
public abstract class MutableLiveData {
    // Each observer with the version of the last value it got.
    private final Map<Observer, Integer> observers = new LinkedHashMap<>();
    private Object value;
    private int version = -1;

    /** Observe; an observer already registered is left as it is. */
    public void observe(LifecycleOwner owner, Observer observer) {
        if (observers.containsKey(observer)) {
            return;
        }
        observers.put(observer, -1);
        if (observers.size() == 1) {
            onActive();
        }
        dispatch(observer);
    }

    /** Remove the observer; onInactive runs when it was the last. */
    public void removeObserver(Observer observer) {
        if (observers.remove(observer) != null && observers.isEmpty()) {
            onInactive();
        }
    }

    /** The first observer came. */
    public void onActive() {
    }

    /** The last observer went. */
    public void onInactive() {
    }

    public void setValue(Object value) {
        this.value = value;
        version++;
        for (Observer observer : new ArrayList<>(observers.keySet())) {
            dispatch(observer);
        }
    }

    private void dispatch(Observer observer) {
        Integer seen = observers.get(observer);
        if (seen != null && seen < version) {
            observers.put(observer, version);
            observer.onChanged(value);
        }
    }
}
