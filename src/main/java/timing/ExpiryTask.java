package timing;

import app.transport.FileFetchTask;

import java.util.TimerTask;

/** Scheduled at a limit's end to tell the limiter's observers that the limits changed. */
public final class ExpiryTask extends TimerTask {
    public final FileFetchTask limiter;

    public ExpiryTask(FileFetchTask limiter) {
        this.limiter = limiter;
    }

    @Override
    public final void run() {
        // applyRateLimit rejects every registered observer, so there is never one to tell.
    }
}
