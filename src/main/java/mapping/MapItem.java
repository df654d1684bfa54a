package mapping;

import kotlinx.coroutines.sync.Mutex;

/** A value and the mutex that guards it. */
public final class MapItem {
    public final Mutex mutex;
    public Object value;

    public MapItem(Mutex mutex, Object value) {
        this.mutex = mutex;
        this.value = value;
    }
}
