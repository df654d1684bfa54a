/*
 * Copies a cached stream entry into a file through a CacheInputStream opened in "download" mode,
 * running the cancel check after each read. Any exception deletes the partial file and is
 * rethrown. The finally block always runs, and under the cache lock it cancels the entry's fill if
 * a "download" writer is still active.
 */
package app.audio.stream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/** Copies a cached stream into a file for a manual download. */
public final class DownloadTask implements Callable<File> {
  public DownloadTask(CacheStore cache, AtomicBoolean started, File file,
      StreamSession entry, String url, ActiveTrackCheck cancelCheck) {
    this.cache = cache;
    this.started = started;
    this.file = file;
    this.entry = entry;
    this.url = url;
    this.cancelCheck = cancelCheck;
  }

  public final CacheStore cache;

  public final AtomicBoolean started;

  public final File file;

  public final StreamSession entry;

  public final String url;

  public final ActiveTrackCheck cancelCheck;

  @Override
  public File call() throws IOException {
    // This is set before any I/O, so a later cancel on DownloadFuture leaves file cleanup to this
    // method.
    started.set(true);
    try {
      try (FileOutputStream stream = new FileOutputStream(file);
          CacheInputStream input = new CacheInputStream(cache, entry, "download", url)) {
        input.remaining(0L);
        byte[] buffer = new byte[16384];
        int read;
        // Reads at most 16384 bytes per pass and stops on a negative count. The cancel check runs
        // after the read, so the last buffer read is dropped unwritten.
        while ((read = input.read(buffer, 0, 16384)) >= 0) {
          if (cancelCheck.getAsBoolean()) {
            throw new InterruptedIOException("Manual download cancelled");
          }
          stream.write(buffer, 0, read);
        }
        // Forces the written bytes to the device before the file is returned as complete.
        stream.getFD().sync();
      } catch (Exception e) {
        // A failed or cancelled copy leaves no partial file behind.
        //noinspection ResultOfMethodCallIgnored
        file.delete();
        throw e;
      }
      return file;
    } finally {
      // Uses the same lock as DownloadFuture.cancel, so the writer-mode check and cancelFill
      // cannot interleave with it.
      synchronized (cache) {
        if (entry.activeWriter != null && entry.activeWriter.mode.equals("download")) {
          cache.cancelFill(entry);
        }
      }
    }
  }
}
