/*
 * Copies each item's current value into a new LinkedHashMap under the same key, in the source
 * map's iteration order, reading each value while holding that item's own mutex. process works as
 * a resumable state machine kept in a SuspendStateMachine. Before each lock it saves the maps,
 * iterator, key, item and mutex there and sets the label to 1, so a resumed call restores them and
 * carries on with the entry it was waiting for. Only one mutex is held at a time, and an empty
 * source map gives an empty result without locking anything.
 */
package mapping;

import kotlin.ResultKt;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Reads each item's value under its mutex into a new map. */
public final class MapProcessor {
    public final Map items;

    public MapProcessor(Map items) {
        this.items = items;
    }

    /**
     * A suspending function compiled by hand: it returns COROUTINE_SUSPENDED while waiting for a
     * held mutex, and SuspendStateMachine calls it again with the flagged label once it is free.
     */
    public final Object process(ContinuationImpl continuation) {
        SuspendStateMachine machine;
        // The caller's continuation is reused only when the top bit of its label marks it as a
        // resumption; any other continuation starts a fresh run with its own machine wrapping it.
        if (continuation instanceof SuspendStateMachine
                && (((SuspendStateMachine) continuation).resultLabel & 0x80000000) != 0) {
            machine = (SuspendStateMachine) continuation;
            // Clearing the flag leaves the real label, e.g. 0x80000001 becomes 1, which selects
            // the restore branch below.
            machine.resultLabel -= 0x80000000;
        } else {
            machine = new SuspendStateMachine(this, continuation);
        }
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        Map source;
        Map out;
        Iterator iterator;
        Object key = null;
        MapItem item = null;
        Mutex mutex = null;
        boolean locked;
        // Label 0 is a fresh start, label 1 is a resumption after a suspended lock, and any other
        // label is rejected.
        switch (machine.resultLabel) {
            case 0:
                ResultKt.throwOnFailure(machine.result);
                source = this.items;
                out = new LinkedHashMap();
                iterator = source.entrySet().iterator();
                locked = false;
                break;
            case 1:
                // Resumed holding the mutex: restore the locals saved before suspending.
                source = machine.currentMap;
                out = machine.outMap;
                iterator = machine.iterator;
                key = machine.currentKey;
                item = machine.currentEntry;
                mutex = machine.currentMutex;
                ResultKt.throwOnFailure(machine.result);
                locked = true;
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        // When locked is true the mutex was acquired while suspended, so the restored entry is
        // written before the iterator moves on.
        while (locked || iterator.hasNext()) {
            if (!locked) {
                Map.Entry entry = (Map.Entry) iterator.next();
                key = entry.getKey();
                item = (MapItem) entry.getValue();
                mutex = item.mutex;
                machine.currentMap = source;
                machine.outMap = out;
                machine.iterator = iterator;
                machine.currentKey = key;
                machine.currentEntry = item;
                machine.currentMutex = mutex;
                // The label is set before lock is called, so a suspension here resumes in case 1
                // with the locals saved above.
                machine.resultLabel = 1;
                // If the mutex is free, lock returns something other than the suspended marker and
                // the value is copied in this same call.
                if (mutex.lock(null, machine) == suspended) {
                    return suspended;
                }
            }
            locked = false;
            try {
                out.put(key, item.value);
            } finally {
                // The mutex is released in finally, so a failing put still unlocks before the
                // exception leaves.
                mutex.unlock(null);
            }
        }
        return out;
    }
}
