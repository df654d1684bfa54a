package data;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Loads once the calls it waits for have each released a permit of the semaphore, or after 5
 * seconds, and hands the listener on the main thread whether all came in.
 */
public class DataLoader {
    public MutableLiveData listener;
    public boolean started;
    public boolean reset;
    public boolean abandoned;
    public final Semaphore semaphore = new Semaphore(0);

    private final int calls;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DataLoader(int calls) {
        this.calls = calls;
    }

    public void load() {
        new Thread(() -> {
            boolean all;
            try {
                all = semaphore.tryAcquire(calls, 5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                all = false;
            }
            Boolean result = all;
            mainHandler.post(() -> {
                // A reset or abandoned loader drops its result.
                if (listener != null && !reset && !abandoned) {
                    listener.setValue(result);
                }
            });
        }, "DataLoader").start();
    }
}
