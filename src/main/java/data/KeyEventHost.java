package data;

import android.view.KeyEvent;

/** Gets a key event that no handler took. */
public interface KeyEventHost {
    void onUnhandledKeyEvent(KeyEvent event);
}
