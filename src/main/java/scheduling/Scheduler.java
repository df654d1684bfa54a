package scheduling;

import java.util.concurrent.CountDownLatch;

/** Schedules the sending of stored events; opens once start-up has scheduled the contexts. */
public final class Scheduler {
    public final CountDownLatch contextsScheduled = new CountDownLatch(1);
}
