// Stands in for androidx.lifecycle's LifecycleOwner (see MutableLiveData).
package androidx.lifecycle;

/** The owner an observer of a MutableLiveData is registered for. */
public interface LifecycleOwner {
}
