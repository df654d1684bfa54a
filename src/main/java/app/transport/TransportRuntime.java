/*
 * Holds the clocks, scheduler and uploader used for sending, plus a process-wide singleton.
 * initialize builds a FileFetchTask through RuntimeBuilder, and getInstance pulls the runtime out
 * of that object's observers Provider. createFactory turns an EndpointConfig into a
 * TransportFactory whose context carries the backend name and endpoint bytes.
 */
package app.transport;

import android.content.Context;

import api.Encoding;

import clock.Clock;

import endpoint.EndpointConfig;

import inject.Provider;

import scheduling.Scheduler;

import tasks.CloseAction;

import upload.Uploader;
import upload.WorkSetup;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Set;

public final class TransportRuntime {
    /**
     * volatile is needed for the double-checked locking in initialize, so other threads never see
     * a half-built instance.
     */
    public static volatile FileFetchTask INSTANCE;
    public final Clock eventClock;
    public final Clock uptimeClock;
    public final Scheduler scheduler;
    public final Uploader uploader;

    public TransportRuntime(Clock eventClock, Clock uptimeClock, Scheduler scheduler, Uploader uploader, WorkSetup schedulerConfig) {
        this.eventClock = eventClock;
        this.uptimeClock = uptimeClock;
        this.scheduler = scheduler;
        this.uploader = uploader;
        // Construction itself starts work: a CloseAction is handed to the setup's executor before
        // the constructor returns.
        schedulerConfig.executor.execute(new CloseAction(schedulerConfig, 1));
    }

    /**
     * Throws IllegalStateException until initialize has run; each call asks the Provider again
     * rather than caching a runtime.
     */
    public static TransportRuntime getInstance() {
        FileFetchTask instance = INSTANCE;
        if (instance != null) {
            return (TransportRuntime) ((Provider) instance.observers).get();
        }

        throw new IllegalStateException("Not initialized!");
    }

    /**
     * The outer check skips locking once initialized, and the inner check stops two racing threads
     * from both building. Later calls ignore their context; a null context throws at getClass.
     */
    public static void initialize(Context context) {

        if (INSTANCE == null) {
            synchronized (TransportRuntime.class) {
                if (INSTANCE == null) {
                    RuntimeBuilder builder = new RuntimeBuilder();
                    context.getClass();
                    builder.context = context;
                    INSTANCE = builder.build();
                }
            }
        }
    }

    /**
     * The destination must be an EndpointConfig, because it is cast to one below.
     */
    public final TransportFactory createFactory(Destination destination) {

        Set set;
        if (destination != null) {
            // A non-null destination gets a read-only view of EndpointConfig.ENCODINGS.
            set = Collections.unmodifiableSet(EndpointConfig.ENCODINGS);
        } else {
            set = Collections.singleton(new Encoding("proto"));
        }
        ValueHolder baseBuilder = TransportContext.builder();
        destination.getClass();
        baseBuilder.b = "cct";
        EndpointConfig config = (EndpointConfig) destination;
        String endpoint = config.endpoint;
        String key = config.key;
        // Extras are "1$" + endpoint + "\" + key, or none when both are missing.
        byte[] extraBytes = key == null && endpoint == null ? null
                : ("1$" + endpoint + "\\" + (key == null ? "" : key)).getBytes(Charset.forName("UTF-8"));
        // Example: endpoint "e" with key null gives the UTF-8 bytes of "1$e\"; endpoint null with
        // key "k" gives "1$null\k", since null is concatenated as text.
        baseBuilder.c = extraBytes;
        TransportContext transportContext = baseBuilder.buildContext();
        return new TransportFactory(set, transportContext, this);
    }
}
