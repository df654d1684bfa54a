package handlers;

import android.os.Handler;
import android.os.Looper;

/** A Handler on the given looper. Only kind 0 is built. */
public final class LooperHandler extends Handler {
    public final int kind;

    public LooperHandler(Looper looper, int kind) {
        super(looper);
        this.kind = kind;
    }
}
