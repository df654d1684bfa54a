package flags;

import android.util.SparseBooleanArray;

/** A set of int flags: the keys of the array. */
public final class FlagSet {
    public final SparseBooleanArray flags;

    public FlagSet(SparseBooleanArray flags) {
        this.flags = flags;
    }
}
