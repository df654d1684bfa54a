package app.audio.stream;

import tasks.CloseAction;

import java.util.concurrent.atomic.AtomicBoolean;

/** Mutable state shared by one open stream. */
public final class StreamState {
  /**
   * These fields are read and written from several threads, hence the atomic and volatile types.
   */
  public final AtomicBoolean released = new AtomicBoolean();

  public volatile boolean ready;
  public volatile CloseAction listener;
}
