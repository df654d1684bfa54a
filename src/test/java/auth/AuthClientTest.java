/*
 * Drives the auth client's token fetch against a local HTTP server whose replies are queued per
 * test. It covers the direct success path, recovery from a permission error through a sign-in
 * screen, and the cases where recovery cannot happen. The server answers 200 only for bodies
 * starting with "Auth=" and 403 otherwise. The token URL is pointed at the server before each test
 * and cleared after it. fetch starts a request and polls the main looper until a callback fires.
 */
package auth;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import app.audio.stream.DeferredTask;
import channel.AuthCallback;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class AuthClientTest {
    private final Queue<String> replies = new ConcurrentLinkedQueue<>();
    private HttpServer server;
    private AuthClient client;

    /**
     * The fields are volatile because the answer may be delivered on another thread while fetch
     * polls them.
     */
    static final class Answer implements AuthCallback {
        volatile String token;
        volatile AuthException error;

        public void onSuccess(String t) { token = t; }

        public void onError(AuthException e) { error = e; }
    }

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/token", ex -> {
            ex.getRequestBody().readAllBytes();
            // Each request consumes exactly one queued reply, so a test must queue one per
            // expected round trip; an empty queue makes remove throw inside the handler.
            String r = replies.remove();
            byte[] b = r.getBytes(StandardCharsets.UTF_8);
            // The status is chosen from the body prefix, so "Error=..." replies come back as 403.
            ex.sendResponseHeaders(r.startsWith("Auth=") ? 200 : 403, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        // Binding to port 0 above lets the system pick a free port, which is read back here to
        // build the token URL.
        GoogleAuthUtil.tokenUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/token";
        client = new AuthClient((Application) RuntimeEnvironment.getApplication(), "email");
    }

    @After
    public void stop() {
        server.stop(0);
        GoogleAuthUtil.tokenUrl = null;
    }

    private Answer fetch(Object recover, String... answers) throws InterruptedException {
        replies.addAll(java.util.List.of(answers));
        Answer a = new Answer();
        client.fetchTokens("getTokens", recover, null, null, a, "a@example.com");
        // Up to 1000 rounds of idling plus a 10 ms sleep give the request about ten seconds; if
        // nothing arrives, the Answer comes back with both fields null.
        for (int i = 0; i < 1000 && a.token == null && a.error == null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        return a;
    }

    @Test
    public void tokenComesBackAndRecoveryRefetches() throws Exception {
        assertEquals("t1", fetch(true, "Auth=t1").token);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        client.activity = activity;
        // Two replies are queued: the first triggers recovery through the activity, and the second
        // answers the refetch that follows.
        assertEquals("t2", fetch(true, "Error=NeedPermission", "Auth=t2").token);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(53294, started.requestCode);
        assertEquals(SignInHubActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("a@example.com", started.intent.getStringExtra("authAccount"));
        // Once recovery completes, no pending callback is left behind.
        assertNull(client.pending);
    }

    @Test
    public void recoverableErrorIsReportedWhenItCannotRecover() throws Exception {
        // With no activity set, recovery cannot happen, and both the error code and the message
        // say so.
        AuthException e = fetch(true, "Error=NeedPermission").error;
        assertEquals("user_recoverable_auth", e.code);
        assertEquals("Cannot recover auth because app is not in foreground. NeedPermission", e.getMessage());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        client.activity = activity;
        // Passing null as the recover argument turns recovery off, so the raw error message comes
        // back.
        assertEquals("NeedPermission", fetch(null, "Error=NeedPermission").error.getMessage());
        // With a callback already pending, another recoverable error is reported instead of
        // opening a second screen, as the null started activity below confirms.
        client.pending = new Answer();
        e = fetch(true, "Error=NeedPermission").error;
        assertEquals("user_recoverable_auth", e.code);
        assertEquals("NeedPermission", e.getMessage());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // A recoverable error without a recovery intent opens no screen; the refetch answers.
        client.pending = null;
        replies.add("Error=NeedPermission");
        Answer a = new Answer();
        // The task is run directly with an exception that carries no recovery intent, so the
        // client goes straight to the refetch queued above.
        new DeferredTask(client, true, a, new UserRecoverableAuthException("NeedPermission", null,
                UserRecoverableAuthException.Reason.NULL_INTENT), "a@example.com", 1).run();
        for (int i = 0; i < 1000 && a.error == null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("NeedPermission", a.error.getMessage());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
