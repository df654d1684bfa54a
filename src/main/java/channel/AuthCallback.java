package channel;

import auth.AuthException;

/** Answers one token fetch. */
public interface AuthCallback {
    void onSuccess(String token);

    void onError(AuthException error);
}
