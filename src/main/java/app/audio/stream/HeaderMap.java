package app.audio.stream;

import java.util.concurrent.atomic.AtomicBoolean;

import tasks.CloseAction;

/** Cancel state shared between a fill task and its HTTP request. */
public final class HeaderMap {
    public volatile boolean cancelled;
    /** Set by the fetch once connected; it disconnects the request. */
    public volatile CloseAction ready;
    /** Guards ready so it runs at most once. */
    public final AtomicBoolean contentRevision = new AtomicBoolean();
}
