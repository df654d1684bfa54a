package app.transport;

import android.content.Context;
import android.os.SystemClock;

import scheduling.Scheduler;

import storage.LocalEventStore;

import upload.Uploader;
import upload.WorkSetup;

import java.util.concurrent.Executors;

/** Builds the runtime component: one TransportRuntime and the event store it closes. */
public final class RuntimeBuilder {
    public Context context;

    public final FileFetchTask build() {
        LocalEventStore store = new LocalEventStore();
        // Start-up work runs on one background thread; a failure there is logged, not thrown.
        WorkSetup setup = new WorkSetup(new MainThreadExecutor(Executors.newSingleThreadExecutor()), new Scheduler());
        TransportRuntime runtime = new TransportRuntime(System::currentTimeMillis, SystemClock::elapsedRealtime, setup.scheduler, new Uploader(), setup);
        FileFetchTask component = new FileFetchTask();
        component.observers = (inject.Provider) () -> runtime;
        component.rateLimits = (inject.Provider) () -> store;
        return component;
    }
}
