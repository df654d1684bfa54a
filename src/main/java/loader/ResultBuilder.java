/*
 * One class serving several unrelated roles chosen by constructor; type, value and flag mean
 * something different in each. Type 3 joins visited ints into a StringBuilder, and type 1 collects
 * keys into a SparseBooleanArray that build turns into a FlagSet once. Type 5 counts down the
 * callbacks of a KeyEventRecord. Type 0, as a LiveData Observer, finishes a SignInHubActivity with
 * its stored result.
 */
package loader;

import callbacks.CallbackHolder;

import checks.Assertions;

import data.DataLoader;
import data.KeyEventHost;

import flags.FlagSet;

import ints.IntCollection;
import ints.IntVisitor;

import keys.KeyEventRecord;

import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;

import androidx.lifecycle.Observer;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

public final class ResultBuilder implements Observer, IntVisitor {

    public final int type;

    /**
     * CallbackHolder for type 0, SparseBooleanArray for 1, String for 2, StringBuilder for 3, Uri
     * for 4 and KeyEventRecord for 5.
     */
    public Object value;

    /**
     * Means "already built" for type 1, "next int is first" for type 3, "callback already
     * received" for type 5, and "changed" for type 0.
     */
    public boolean flag;

    public ResultBuilder(int type) {
        this.type = type;
    }

    public ResultBuilder(KeyEventRecord record) {
        type = 5;
        flag = false;
        value = record;
    }

    /**
     * The third argument is not stored.
     */
    public ResultBuilder(Uri uri, boolean flag, boolean unused) {
        type = 4;
        value = uri;
        this.flag = flag;
    }

    /**
     * The DataLoader argument is not stored; only the holder is kept.
     */
    public ResultBuilder(DataLoader dataLoader, CallbackHolder holder) {
        type = 0;
        flag = false;
        value = holder;


    }

    public ResultBuilder(String text, boolean flag) {
        type = 2;
        value = text;
        this.flag = flag;
    }

    /**
     * Starting with flag true means the first visited int gets no separator; visiting 3, 7 and 9
     * gives "3, 7, 9".
     */
    public ResultBuilder(StringBuilder builder) {
        type = 3;
        value = builder;
        flag = true;
    }

    public ResultBuilder() {
        type = 1;
        value = new SparseBooleanArray();
    }

    // Joins visited ints with ", "; the flag marks the first element.
    @Override
    public final void visitInt(IntCollection collection, int number) {

        StringBuilder builder = ((StringBuilder) this.value);
        if (this.flag) {
            this.flag = false;
        } else {
            builder.append(", ");
        }

        builder.append(number);
    }

    /**
     * Fails the state check once build has run.
     */
    public final void add(int key) {
        Assertions.checkState(!this.flag);
        ((SparseBooleanArray) this.value).append(key, true);
    }

    /**
     * Can run once only: it sets flag, so a second build or a later add fails the state check.
     */
    public final FlagSet build() {
        Assertions.checkState(!this.flag);
        this.flag = true;

        return new FlagSet(((SparseBooleanArray) this.value));
    }

    /**
     * Each builder accepts exactly one callback, and the record is shared by all of them. Example:
     * with remaining 2, a false result leaves 1; a second false reaches 0 with handled still
     * false, so the host's onUnhandledKeyEvent gets the event. Any true result suppresses that
     * dispatch.
     */
    public final void onKeyEventHandled(boolean handled) {
        if (!this.flag) {
            this.flag = true;
            KeyEventRecord record = ((KeyEventRecord) this.value);
            record.remaining = (record.remaining - 1);
            record.handled = (handled | record.handled);
            if ((record.remaining == 0)) {
                if (record.handled) {
                    return;
                } else {
                    ((KeyEventHost) record.target).onUnhandledKeyEvent(((KeyEvent) record.event));
                }
            }
        } else {
            throw new IllegalStateException("The onKeyEventHandledCallback should be called exactly once.");
        }
    }

    /**
     * Unlike putBoolean, the KeyedValue built here is not returned.
     */
    public void putLong(String key, long value) {
        new KeyedValue(this, key, value, 0);
    }

    public KeyedValue putBoolean(String key, boolean value) {
        return new KeyedValue(this, key, value, 1);
    }

    @Override
    public final void onChanged(Object data) {
        this.flag = true;

        SignInHubActivity activity = ((SignInHubActivity) ((CallbackHolder) this.value).target);

        activity.setResult(activity.A, activity.B);
        activity.finish();
    }

    @Override
    public final String toString() {
        switch (type) {
            case 0:
                return ((CallbackHolder) this.value).toString();
            default:
                return super.toString();
        }
    }
}
