/*
 * Saves the locals of MapProcessor.process across suspensions, namely the map, entry, key, mutex,
 * iterator and output map. On resume, invokeSuspend stores the result, marks the label and
 * re-enters process with this object so the processor can continue where it stopped.
 */
package mapping;

import kotlinx.coroutines.sync.Mutex;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import java.util.Iterator;
import java.util.Map;

public final class SuspendStateMachine extends ContinuationImpl {
    public int resultLabel;
    public Object result;
    public Object currentKey;
    public Map currentMap;
    public MapItem currentEntry;
    public Mutex currentMutex;
    public final MapProcessor owner;
    public Iterator iterator;
    public Map outMap;

    public SuspendStateMachine(MapProcessor processor, ContinuationImpl completion) {
        super(completion);
        this.owner = processor;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Flags the label so the owner resumes instead of starting over.
        this.resultLabel |= 0x80000000;
        return this.owner.process(this);
    }
}
