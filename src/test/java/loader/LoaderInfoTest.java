/*
 * Covers how LoaderInfo ties a data loader to a lifecycle owner and observer. The first test
 * observes a loader whose delivery waits on a semaphore, then checks that the sign-in hub finishes
 * with its result set once a permit is released. The second checks that a loader accepts only one
 * LoaderInfo, and that removing the observer stops the loader and clears what reattach would use.
 */
package loader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import androidx.lifecycle.LifecycleOwner;
import callbacks.CallbackHolder;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import data.DataLoader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoaderInfoTest {
    private final LifecycleOwner owner = new LifecycleOwner() {};

    @Test
    public void hubGetsResultWhenLoaderDelivers() throws Exception {
        SignInHubActivity hub = Robolectric.buildActivity(SignInHubActivity.class).setup().get();
        hub.A = Activity.RESULT_OK;
        hub.B = new Intent("signed-in");
        DataLoader loader = new DataLoader(1);
        // Three permits are released up front and the next checks expect all of them taken once
        // observing starts, so delivery is still held back until one more permit is released.
        loader.semaphore.release(3);
        new LoaderInfo(loader).observe(owner, new ResultBuilder(loader, new CallbackHolder(hub)));
        assertTrue(loader.started);
        assertEquals(0, loader.semaphore.availablePermits());
        assertFalse(hub.isFinishing());
        loader.semaphore.release();
        // The loop sleeps and idles the main looper for up to about five seconds, until the hub
        // finishes.
        for (int i = 0; i < 500 && !hub.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(hub.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(hub).getResultCode());
        assertSame(hub.B, shadowOf(hub).getResultIntent());
    }

    @Test
    public void oneListenerPerLoaderAndRemoveClearsReattach() {
        DataLoader loader = new DataLoader(0);
        LoaderInfo info = new LoaderInfo(loader);
        // A second LoaderInfo for the same loader is refused.
        assertThrows(IllegalStateException.class, () -> new LoaderInfo(loader));

        ResultBuilder observer = new ResultBuilder(loader, new CallbackHolder(null));
        info.owner = owner;
        info.observer = observer;
        info.reattach();
        assertTrue(loader.started);
        info.removeObserver(observer);
        assertFalse(loader.started);
        assertNull(info.owner);
        assertNull(info.observer);
        // With owner and observer cleared, reattach has nothing to attach, so the loader stays
        // stopped.
        info.reattach();
        assertFalse(loader.started);
    }
}
