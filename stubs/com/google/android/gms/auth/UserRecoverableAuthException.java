// Stand-in for Google Play services' UserRecoverableAuthException: a token error the user can fix on a screen.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends Exception {
    /** Why the exception may carry no intent; the order is what callers switch on. */
    public enum Reason { NULL_INTENT, AUTH_API, LEGACY }

    /** The screen that lets the user recover; null when the thrower gave none. */
    public final Intent a;
    public final Reason b;

    public UserRecoverableAuthException(String message, Intent intent, Reason reason) {
        super(message);
        this.a = intent;
        this.b = reason;
    }
}
