/*
 * Handles a method channel and manages a disk audio cache whose entries and keys are tied to a
 * hashed cache key. cancelPromotion is handled inline, and every other call is queued on one
 * background thread. updateCacheKey makes this the shared static instance, closes the cache when
 * caching is disabled and wipes it when the key changes, then rebuilds it while dropping entries
 * of other keys. Static helpers read the shared instance to map "divan-cache" URIs to open
 * sessions and their downloaded byte counts.
 */
package app.audio.stream;

import storage.FileRenamer;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import listener.RangeFetcher;
import media.util.ImageDecodeTask;
import source.SourceTag;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.crypto.SecretKey;

/**
 * Handles the smart audio method channel and owns the on-disk audio cache and its keys.
 */
public final class SmartAudioCachePlugin implements MethodCallHandler {
  /**
   * Set only by updateCacheKey when caching is enabled, after the previous holder's cache is
   * closed.
   */
  public static volatile SmartAudioCachePlugin instance;

  public final Context context;
  public final MethodChannel channel;
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * A single worker thread, so queued method calls run one at a time in arrival order.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  public volatile CacheStore cache;
  /**
   * Holds the DiskCache.sha256Hex value of the last key passed to updateCacheKey.
   */
  public volatile String cacheKey = "";
  public final ConcurrentHashMap<String, Future<?>> futures = new ConcurrentHashMap<>();
  /**
   * Ids are added here whether or not a future is found, so the mark remains when nothing is
   * registered yet.
   */
  public final ConcurrentHashMap.KeySetView<String, Boolean> cancelledIds = ConcurrentHashMap.newKeySet();
  public final ConcurrentHashMap<String, SecretKey> dataKeys = new ConcurrentHashMap<>();

  public SmartAudioCachePlugin(Context context, BinaryMessenger messenger) {
    this.context = context.getApplicationContext();
    channel = new MethodChannel(messenger, "com.divan.smart_audio");
    channel.setMethodCallHandler(this);
    File[] files = this.context.getCacheDir().listFiles();
    // The promote-prefixed sweep runs only while no instance is shared. listFiles gives null when
    // the directory can't be listed, and that skips the sweep.
    if (instance == null && files != null) {
      for (File file : files) {
        if (file.isFile() && file.getName().startsWith("divan_smart_promote_")) {
          //noinspection ResultOfMethodCallIgnored
          file.delete();
        }
      }
    }
  }

  @Override
  public void onMethodCall(MethodCall call, Result result) {
    // This is answered on the calling thread instead of being queued, so it is not stuck behind
    // the single worker.
    if (call.method.equals("cancelPromotion")) {
      String id = Objects.toString(call.argument("id"), "");
      cancelledIds.add(id);
      Future<?> future = futures.get(id);
      if (future != null) future.cancel(true);
      result.success(null);
      return;
    }
    executor.execute(new ImageDecodeTask(this, call, result, 2));
  }

  public void updateCacheKey(String key, boolean enabled) throws IOException, KeyStoreException,
      NoSuchAlgorithmException, CertificateException {
    if (enabled && instance != this) {
      SmartAudioCachePlugin previous = instance;
      if (previous != null && previous.cache != null) {
        // Close the previous instance's cache before this one takes over.
        previous.cache.close();
        previous.cache = null;
      }
      instance = this;
    }
    String hash = DiskCache.sha256Hex(key);
    // With caching enabled and the same key, an open cache skips this block and returns at the
    // check below. Disabling closes it, and a changed key also evicts its data and deletes its key
    // material.
    if (cache != null && (!enabled || !cacheKey.equals(hash))) {
      CacheStore target = cache;
      // The field is nulled before close, so concurrent readers get null rather than a store being
      // closed.
      cache = null;
      target.close();
      if (!cacheKey.equals(hash)) {
        target.disk.evictAll();
        removeCacheKey(cacheKey);
      }
    }
    cacheKey = hash;
    if (!enabled) {
      // Disabling drops every in-memory data key, but the on-disk cache is left closed, not
      // evicted.
      dataKeys.clear();
      return;
    }
    // The key is unchanged and the cache is still open, so there is nothing to rebuild.
    if (cache != null) return;
    clearLegacyCache("smart_audio_v1");
    DiskCache disk = new DiskCache(new File(context.getNoBackupFilesDir(), "smart_audio_v2"),
        new KeyManager(this), new FileRenamer(27));
    // Drop entries that belong to other cache keys.
    for (CacheEntry item : (Iterable<CacheEntry>) disk.entries()) {
      // Entries scoped to any other key are removed along with that key's stored material.
      if (!item.scope.equals(cacheKey)) {
        disk.removeEntry(item);
        removeCacheKey(item.scope);
      }
    }
    cache = new CacheStore(disk, new KeyManager(this), new RangeFetcher(6), new ElapsedClock());
  }

  public static StreamSession findEntry(Uri uri) {
    SmartAudioCachePlugin plugin = instance;
    // Yields null without a shared instance or cache, for a null URI, or for any other scheme. The
    // host is used as the session key.
    return plugin == null || plugin.cache == null || uri == null ||
        !"divan-cache".equals(uri.getScheme()) ? null
        : (StreamSession) plugin.cache.sessions.get(uri.getHost());
  }

  public static long getCachedBytes(Uri uri, SourceTag tag) {
    SmartAudioCachePlugin plugin = instance;
    StreamSession entry = findEntry(uri);
    if (plugin != null && plugin.cache != null && entry != null) {
      CacheStore store = plugin.cache;
      boolean active;
      // currentTag is read under the store's lock, and the session's byte count is returned only
      // when the given tag is the active one.
      synchronized (store) {
        active = store.currentTag == tag;
      }
      if (active) return entry.bytesDownloaded;
    }
    return 0L;
  }

  public void clearLegacyCache(String name) throws IOException {
    File folder = new File(context.getNoBackupFilesDir(), name);
    if (folder.exists()) new DiskCache(folder, new KeyManager(this), new FileRenamer(26)).evictAll();
  }

  public HashMap<String, Object> entryToMap(CacheEntry item) {
    HashMap<String, Object> result = new HashMap<>();
    result.put("key", item.key);
    // The key becomes the URI host, the same form that findEntry resolves through cache.sessions.
    result.put("uri", "divan-cache://" + item.key + "/audio.mp3");
    result.put("version", item.version);
    result.put("total", item.total);
    result.put("cached_bytes", cache.disk.sizeOf(item));
    return result;
  }

  public void removeCacheKey(String key) throws IOException, KeyStoreException,
      NoSuchAlgorithmException, CertificateException {
    dataKeys.remove(key);
    //noinspection ResultOfMethodCallIgnored
    new File(new File(context.getNoBackupFilesDir(), "smart_audio_keys_v2"), key + ".key").delete();
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    // AndroidKeyStore must be loaded, with a null parameter, before an entry can be deleted.
    keyStore.load(null);
    keyStore.deleteEntry("divan_smart_audio_v1_" + key);
  }
}
