package keys;

import android.view.KeyEvent;

/** One key event shared by the handlers it went to: reports still due and whether one handled it. */
public final class KeyEventRecord {
    public int remaining;
    public boolean handled;
    /** The KeyEventHost that gets the event when nobody handled it. */
    public final Object target;
    public final Object event;

    public KeyEventRecord(Object target, KeyEvent event, int remaining) {
        this.target = target;
        this.event = event;
        this.remaining = remaining;
    }
}
