package support;

import com.google.android.gms.auth.UserRecoverableAuthException;

public final class ResultCode {
    private ResultCode() {
    }

    /** The case number a switch over the exception's reason uses. */
    public static int ordinal(UserRecoverableAuthException.Reason reason) {
        return reason.ordinal();
    }
}
