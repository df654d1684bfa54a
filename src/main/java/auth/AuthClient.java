package auth;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.audio.stream.DeferredTask;
import channel.AuthCallback;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Fetches OAuth tokens for Google accounts through Play services. */
public final class AuthClient {
    /** The activity in front, which can show a recovery screen; null while the app is in the background. */
    public Activity activity;
    /** The callback of the fetch a recovery restarted, until that fetch answers. */
    public AuthCallback pending;

    private final Context context;
    private final String scope;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public AuthClient(Context context, String scope) {
        this.context = context.getApplicationContext();
        this.scope = scope;
    }

    /**
     * Fetches the token of account tag off the main thread and answers callback on it. a is
     * Boolean.TRUE when a recoverable error may open the recovery screen; the fetch a recovery
     * restarts passes null, so it cannot open another and stays pending until it answers. b and c
     * are not used by token fetches.
     */
    public void fetchTokens(String method, Object a, Object b, Object c, AuthCallback callback, String tag) {
        boolean recoverable = Boolean.TRUE.equals(a);
        if (!recoverable) {
            pending = callback;
        }
        executor.execute(() -> {
            Runnable answer;
            try {
                String token = GoogleAuthUtil.getToken(context, new Account(tag, "com.google"), scope);
                answer = () -> callback.onSuccess(token);
            } catch (UserRecoverableAuthException e) {
                answer = new DeferredTask(this, recoverable, callback, e, tag, 1);
            } catch (IOException e) {
                answer = () -> callback.onError(new AuthException("exception", e.getMessage()));
            }
            Runnable then = answer;
            mainHandler.post(() -> {
                if (pending == callback) {
                    pending = null;
                }
                then.run();
            });
        });
    }
}
