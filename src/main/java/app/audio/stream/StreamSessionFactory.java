package app.audio.stream;

import android.os.SystemClock;

import java.util.function.Function;

/** Creates a stream session for a cache entry, stamped with the current elapsed realtime. */
public final class StreamSessionFactory implements Function<String, StreamSession> {
  public StreamSessionFactory(CacheStore cache, CacheEntry entry, String url) {
    this.cache = cache;
    this.entry = entry;
    this.url = url;
  }

  public final CacheStore cache;

  public final CacheEntry entry;

  public final String url;

  /**
   * The argument is ignored, so the result depends only on the values given to the constructor.
   */
  @Override
  public StreamSession apply(String ignored) {
    // Elapsed realtime keeps counting through sleep and is not changed by wall-clock changes.
    long now = SystemClock.elapsedRealtime();
    return new StreamSession(entry, url, now);
  }
}
