/*
 * Wraps a DownloadTask so that a successful cancel also cleans up, sharing the started flag that
 * the task sets when call() begins. If the task has started, the entry's fill is cancelled under
 * the cache lock when its active writer is in "download" mode. If it never started, the given file
 * is deleted.
 */
package app.audio.stream;

import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/** A download future that deletes its file when cancelled before it started. */
public final class DownloadFuture extends FutureTask<File> {
  public DownloadFuture(CacheStore cache, DownloadTask callable, AtomicBoolean started,
      StreamSession entry, File file) {
    super(callable);
    this.cache = cache;
    this.started = started;
    this.entry = entry;
    this.file = file;
  }

  public final CacheStore cache;

  public final AtomicBoolean started;

  public final StreamSession entry;

  public final File file;

  @Override
  public boolean cancel(boolean mayInterrupt) {
    boolean cancelled = super.cancel(mayInterrupt);
    if (cancelled) synchronized (cache) {
      if (started.get() && entry.activeWriter != null &&
          entry.activeWriter.mode.equals("download")) cache.cancelFill(entry);
    }

    // An unstarted task never reaches its own delete-on-failure path, so the future removes the
    // file itself.
    if (cancelled && !started.get()) //noinspection ResultOfMethodCallIgnored
      file.delete();

    return cancelled;
  }
}
