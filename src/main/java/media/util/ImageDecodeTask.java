/*
 * Runs one of two background jobs chosen by kind. Kind 0 sends the cached envelope files of the
 * options' cache dir through the hub. Kind 2 dispatches one call of the smart audio channel on the
 * plugin's executor and answers its result.
 */
package media.util;

import android.os.SystemClock;

import app.audio.stream.ActiveTrackCheck;
import app.audio.stream.CacheEntry;
import app.audio.stream.CacheStore;
import app.audio.stream.DeferredTask;
import app.audio.stream.DiskCache;
import app.audio.stream.DownloadFuture;
import app.audio.stream.DownloadTask;
import app.audio.stream.SmartAudioCachePlugin;
import app.audio.stream.StreamSession;
import app.transport.FileFetchTask;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The three Object fields change meaning with kind: for 0 they are the sender task, the Options
 * and the Hub; for any other kind they are the plugin, the MethodCall and its Result.
 */
public final class ImageDecodeTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public ImageDecodeTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        // Only 0 is matched explicitly; every other kind value takes the method-call branch.
        switch (this.kind) {
            case 0: {
                Options options = (Options) this.second;
                // A closed sender (its type-1 closed flag) sends nothing more.
                if (((AtomicBoolean) ((FileFetchTask) this.first).observers).get()) {
                    options.logger.log(LogLevel.INFO, "Not sending cached envelopes after close.");
                    return;
                }
                // listFiles returns null when the path is not a readable directory, which the next
                // check reports; an empty directory gives an empty array and sends nothing.
                File[] files = new File(options.getCacheDirPath()).listFiles();
                if (files == null) {
                    options.logger.log(LogLevel.DEBUG, "Cache dir %s is not a directory.", options.getCacheDirPath());
                    return;
                }
                // Sorting by path sends the files in name order, e.g. 0001 before 0002, regardless
                // of the order the file system lists them in.
                Arrays.sort(files);
                for (File file : files) {
                    // Subdirectories and other entries that are not regular files are skipped.
                    if (!file.isFile()) {
                        continue;
                    }
                    try {
                        ((Hub) this.third).captureEnvelope(Files.readAllBytes(file.toPath()));
                    } catch (Exception e) {
                        // One failing file does not stop the others.
                        options.logger.logException(LogLevel.ERROR, "Failed to send cached envelope " + file.getName(), e);
                    }
                }
                return;
            }
            default: {
                SmartAudioCachePlugin plugin = (SmartAudioCachePlugin) this.first;
                MethodCall call = (MethodCall) this.second;
                Result result = (Result) this.third;
                // Arguments that are not a map count as empty, so every lookup below gives an
                // absent value instead of failing.
                Map<?, ?> args = call.arguments instanceof Map ? (Map<?, ?>) call.arguments : Collections.emptyMap();
                // A missing or non-numeric argument gives null, and fractions are truncated, so
                // 12.9 becomes 12.
                Function<String, Long> number = name -> args.get(name) instanceof Number ? ((Number) args.get(name)).longValue() : null;
                // A missing or null argument becomes the empty string; any other value becomes its
                // toString, e.g. 5 becomes "5".
                Function<String, String> text = name -> Objects.toString(args.get(name), "");
                // Only a real Boolean true counts; the string "true" or the number 1 reads as
                // false.
                Predicate<String> flag = name -> Boolean.TRUE.equals(args.get(name));
                Object answer = null;
                String code = null;
                String message = null;
                try {
                    CacheStore cache = plugin.cache;
                    // Looked up once for all methods; prepare, reportPlayback and promote come
                    // after the null-session check and fail with unknown_entry when it is missing.
                    StreamSession session = cache == null ? null : (StreamSession) cache.sessions.get(text.apply("key"));
                    // Read once so every duration computed in this call uses the same instant;
                    // elapsedRealtime counts from boot, so wall-clock changes do not affect it.
                    long now = SystemClock.elapsedRealtime();
                    Long value;
                    // Handled before the cache check, so it also works while the cache is
                    // disabled, and it answers success with null.
                    if (call.method.equals("updateCacheKey")) {
                        plugin.updateCacheKey((String) args.get("key"), flag.test("enabled"));
                    } else if (!List.of("open", "prepare", "reportPlayback", "getStats", "listEntries", "removeEntry", "promote").contains(call.method)) {
                        plugin.mainHandler.post(result::notImplemented);
                        return;
                    } else if (cache == null) {
                        code = "cache_disabled";
                        message = "The audio cache is not enabled";
                    } else if (call.method.equals("open")) {
                        // An empty or missing track_id is rejected before any lookup.
                        if (text.apply("track_id").isEmpty()) {
                            code = "invalid_arguments";
                            message = "track_id is required";
                        } else {
                            // Entries are scoped to the current cache key, so another key never
                            // finds them.
                            String scope = plugin.cacheKey;
                            // An existing entry for the same scope, track, stamp and quality keeps
                            // its stored key.
                            CacheEntry found = cache.disk.findEntry(scope, text.apply("track_id"), text.apply("stamp"), text.apply("quality"));
                            // Otherwise the key is the SHA-256 hex of those four values joined by
                            // newlines, so equal inputs always give the same key; version is not
                            // part of it.
                            String entryKey = found != null ? found.key : DiskCache.sha256Hex(scope + "\n" + text.apply("track_id") + "\n" + text.apply("stamp") + "\n" + text.apply("quality"));
                            // A missing duration is stored as 0.
                            value = number.apply("duration_ms");
                            CacheEntry entry = new CacheEntry(entryKey, scope, text.apply("track_id"), text.apply("stamp"), text.apply("version"),
                                    text.apply("quality"), value == null ? 0L : value, flag.test("long"));
                            entry.complete = flag.test("complete");
                            session = cache.getSession(entry, (String) args.get("url"));
                            answer = plugin.entryToMap(session.info);
                        }
                    } else if (call.method.equals("getStats")) {
                        answer = cache.buildStats();
                    } else if (call.method.equals("listEntries")) {
                        ArrayList<Object> list = new ArrayList<>();
                        for (Object entry : cache.disk.entries()) list.add(plugin.entryToMap((CacheEntry) entry));
                        answer = list;
                    } else if (call.method.equals("removeEntry")) {
                        // The open session is dropped first, then the stored entry is looked up
                        // and removed separately.
                        cache.removeSession(text.apply("key"));
                        // An entry that was never opened in this run has no session to remove it.
                        CacheEntry stored;
                        // Only the read of the entries map is done while holding the disk object's
                        // monitor; removeEntry is called after the block ends.
                        synchronized (cache.disk) {
                            stored = (CacheEntry) cache.disk.entries.get(text.apply("key"));
                        }
                        // A key that is neither open nor stored is not an error and still answers
                        // success with null.
                        if (stored != null) cache.disk.removeEntry(stored);
                    } else if (session == null) {
                        code = "unknown_entry";
                        message = "No open entry for this key";
                    } else if (call.method.equals("prepare")) {
                        // A missing offset starts the fill from 0.
                        value = number.apply("offset");
                        cache.startFill(session, value == null ? 0L : value, true, "prepare", null);
                    } else if (call.method.equals("reportPlayback")) {
                        // Position, heard and buffered times change only when sent, so a report
                        // may carry just some of them, while playing, automatic and buffering are
                        // always overwritten, with absent meaning false.
                        if ((value = number.apply("position_ms")) != null) session.positionMs = value;
                        if ((value = number.apply("heard_ms")) != null) session.heardMs = value;
                        if ((value = number.apply("buffered_ms")) != null) session.bufferedMs = value;
                        session.playing = flag.test("playing");
                        // The Dart side decides whether automatic filling is allowed (network, settings).
                        session.automaticAllowed = flag.test("automatic");
                        // Startup is the time from becoming current (setCurrent stores it in
                        // currentSince) to the first report of playing.
                        if (session.playing && session.startupMs < 0) session.startupMs = now - session.currentSince;
                        boolean buffering = flag.test("buffering");
                        // A stall after playback started is a rebuffer; rebufferStart holds its
                        // start.
                        if (buffering && !session.stalled && session.startupMs >= 0) {
                            // Counted only on the change from not stalled to buffering, so a run
                            // of buffering reports counts once.
                            session.rebufferCount++;
                            session.rebufferStart = now;
                        } else if (!buffering && session.stalled && session.rebufferStart > 0) {
                            // Closing a rebuffer adds its length, e.g. started at 5000 and ended
                            // at 5300 adds 300; a rebufferStart of 0 means none is open.
                            session.rebufferMs += now - session.rebufferStart;
                            session.rebufferStart = 0;
                        }
                        // Stored only after the checks above, which compare this report against
                        // the previous stalled state.
                        session.stalled = buffering;
                        // A reported seek time goes into the cached or the uncached list,
                        // depending on seek_cached.
                        if ((value = number.apply("seek_ms")) != null) {
                            (flag.test("seek_cached") ? session.cachedSeekMs : session.uncachedSeekMs).add(value);
                        }
                        // Called after all session fields are updated, so both calls see this
                        // report's values.
                        cache.prefetchRanges(session);
                        cache.finishOrStream(session);
                    } else {
                        // promote: the copy runs on the store's single pool, and a DeferredTask waits
                        // for it elsewhere and answers.
                        String id = text.apply("id");
                        // Characters other than letters, digits, _ and - become _, e.g. id a/b.1
                        // appears as a_b_1 in the name; createTempFile adds a random part, so
                        // repeated ids do not clash.
                        File file = File.createTempFile("divan_smart_promote_" + id.replaceAll("[^A-Za-z0-9_-]", "_") + "_", ".mp3",
                                plugin.context.getCacheDir());
                        AtomicBoolean started = new AtomicBoolean();
                        DownloadFuture future = new DownloadFuture(cache, new DownloadTask(cache, started, file, session,
                                (String) args.get("url"), new ActiveTrackCheck(plugin, id)), started, session, file);
                        // Registered before it is submitted, so the map already holds it when it
                        // starts running.
                        plugin.futures.put(id, future);
                        cache.singlePool.execute(future);
                        CacheStore.cachedPool.execute(new DeferredTask(plugin, future, result, file, id, 0));
                        // Returns without the shared reply below, because the DeferredTask holds
                        // the result and answers it.
                        return;
                    }
                } catch (Exception e) {
                    // Any exception, such as an IOException from createTempFile or a
                    // ClassCastException when key or url is not a string, becomes cache_error with
                    // the exception's text.
                    code = "cache_error";
                    message = e.toString();
                }
                // Answers go back on the main thread, as the engine expects.
                Object reply = answer;
                String errorCode = code;
                String errorMessage = message;
                plugin.mainHandler.post(() -> {
                    // A null code means success even when the answer is null, as for
                    // updateCacheKey or removeEntry.
                    if (errorCode == null) {
                        result.success(reply);
                    } else {
                        result.error(errorCode, errorMessage, null);
                    }
                });
                return;
            }
        }
    }
}
