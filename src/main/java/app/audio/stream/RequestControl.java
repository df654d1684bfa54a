package app.audio.stream;

import java.util.concurrent.atomic.AtomicBoolean;

import tasks.CloseAction;

/** Cancel state shared between a fill task and its HTTP request. */
public final class RequestControl {
    public volatile boolean cancelled;
    /** Set by the fetch once connected; it disconnects the request. */
    public volatile CloseAction disconnect;
    /** Guards disconnect so it runs at most once. */
    public final AtomicBoolean disconnectClaimed = new AtomicBoolean();
}
