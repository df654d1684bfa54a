// Stands in for androidx.lifecycle's Observer (see MutableLiveData).
package androidx.lifecycle;

/** Observer of a MutableLiveData value. */
public interface Observer {
    void onChanged(Object value);
}
