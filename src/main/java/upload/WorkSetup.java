package upload;

import scheduling.Scheduler;

import java.util.concurrent.Executor;

/** The runtime's start-up work and the executor it runs on. */
public final class WorkSetup {
    public final Executor executor;
    public final Scheduler scheduler;

    public WorkSetup(Executor executor, Scheduler scheduler) {
        this.executor = executor;
        this.scheduler = scheduler;
    }

    /** Nothing is stored across runs, so no context has pending events; start-up is then done. */
    public final void ensureContextsScheduled() {
        this.scheduler.contextsScheduled.countDown();
    }
}
