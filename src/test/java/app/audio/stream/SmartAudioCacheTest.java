/*
 * Robolectric tests of the audio cache plugin, driven through its method channel. Before each
 * test, a local HttpServer serves in-memory files with ETag and Range support, and the real
 * activity is built. call() sends channel methods, and read() pulls a session's bytes on a
 * background thread while the main looper is idled, so replies posted to the main thread still
 * arrive. The hits counter shows whether a read reached the network or was served from disk.
 * tearDown releases any held request, stops the server, closes the cache and clears the static
 * plugin instance.
 */
package app.audio.stream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.divankhayal.app.ChannelReply;
import com.divankhayal.app.MainActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import keystore.AndroidKeyStoreProvider;
import source.SourceTag;
import storage.FileRenamer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartAudioCacheTest {
    /**
     * The plugin's channel; asksDartForUrlWhenMissingOrFailing also sets a Dart-side handler on it
     * to answer the plugin's URL requests.
     */
    static final String CH = "com.divan.smart_audio";
    /**
     * Request path to response body; a path not in the map gets a 404.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Per-path ETag override; paths without one are served "\"v1\"".
     */
    final Map<String, String> etags = new ConcurrentHashMap<>();
    /**
     * Counts every request the server receives, 404s and held ones included.
     */
    final AtomicInteger hits = new AtomicInteger();
    /**
     * slowHit opens once a /slow.mp3 request arrives, and gate holds that request until it is
     * counted down, which only tearDown does.
     */
    final CountDownLatch gate = new CountDownLatch(1), slowHit = new CountDownLatch(1);
    /**
     * 50,000 bytes is not a multiple of 16384, so the last of four blocks is partial: 50,000 - 3 *
     * 16384 = 848 bytes.
     */
    final byte[] audio = new byte[50_000];
    HttpServer server;
    String base;
    MainActivity a;
    DartExecutor dart;

    @Before
    public void setUp() throws IOException {
        // A sandbox may hold a provider from another class loader: replace it.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        // A fixed seed gives the same bytes every run. Random bytes make it unlikely that a
        // block's plain bytes turn up by chance inside its encrypted file.
        new Random(1).nextBytes(audio);
        files.put("/a.mp3", audio);
        // Same body as /a.mp3, so the slow path differs only in being held by the gate.
        files.put("/slow.mp3", audio);
        // Port 0 binds any free port; base is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A cached pool, so a held /slow.mp3 request does not stop other requests from being
        // served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // setup() drives the activity to resumed, after which its Flutter engine and DartExecutor
        // are read.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = a.getFlutterEngine().getDartExecutor();
    }

    @After
    public void tearDown() {
        // Opens the gate first, so a held slow request can finish instead of blocking the server
        // stop.
        gate.countDown();
        server.stop(0);
        SmartAudioCachePlugin p = SmartAudioCachePlugin.instance;
        // enable(false) leaves cache null, hence the check before close.
        if (p != null && p.cache != null) p.cache.close();
        // The static instance would otherwise carry over into the next test in this JVM.
        SmartAudioCachePlugin.instance = null;
    }

    void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        // Counted before the 404 check and before the gate, so every request shows in hits.
        hits.incrementAndGet();
        if (path.equals("/slow.mp3")) {
            slowHit.countDown();
            // An interrupted wait falls through and serves the body anyway.
            try { gate.await(); } catch (InterruptedException ignored) { }
        }
        byte[] body = files.get(path);
        if (body == null) {
            // A length of -1 sends the headers with no body.
            x.sendResponseHeaders(404, -1);
            x.close();
            return;
        }
        x.getResponseHeaders().set("ETag", etags.getOrDefault(path, "\"v1\""));
        String range = x.getRequestHeaders().getFirst("Range");
        int from = 0, to = body.length - 1;
        if (range != null) {
            // Expects "bytes=from-to". For "bytes=49152-65535", substring(6) drops "bytes=", from
            // is 49152, and to is clamped to 49999, so 848 bytes are sent.
            String[] p = range.substring(6).split("-");
            from = Integer.parseInt(p[0]);
            to = Math.min(to, Integer.parseInt(p[1]));
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        // 206 only when a Range was given; the declared length always equals the bytes written
        // below.
        x.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body, from, to - from + 1);
        }
    }

    ChannelReply call(String method, Object... kv) throws InterruptedException {
        Map<String, Object> args = new HashMap<>();
        // kv alternates key and value; an odd count throws at kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) args.put((String) kv[i], kv[i + 1]);
        ChannelReply r = new ChannelReply();
        dart.invokeMethod(CH, method, args, r);
        return r.await(10);
    }

    CacheStore store() {
        // Reads the plugin's current cache each time, since enabling or disabling swaps it.
        return SmartAudioCachePlugin.instance.cache;
    }

    void enable(String key, boolean on) throws InterruptedException {
        // Success is judged only by the absence of an error code.
        assertNull(call("updateCacheKey", "key", key, "enabled", on).errorCode);
    }

    StreamSession open(String track, String path) throws InterruptedException {
        // A null path sends a null url, which asksDartForUrlWhenMissingOrFailing relies on to make
        // the plugin ask Dart. The session is then looked up by the uri in the reply.
        ChannelReply r = call("open", "track_id", track, "url", path == null ? null : base + path, "duration_ms", 60_000);
        assertNull(r.errorMessage, r.errorCode);
        Map<?, ?> m = (Map<?, ?>) r.value;
        return SmartAudioCachePlugin.findEntry(Uri.parse((String) m.get("uri")));
    }

    /** Runs work off the main thread while the main looper keeps running posted tasks. */
    static <T> T bg(Callable<T> work) throws Exception {
        FutureTask<T> f = new FutureTask<>(work);
        new Thread(f).start();
        // A 20-second deadline, checked with nanoTime so wall-clock changes do not matter.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!f.isDone() && System.nanoTime() < end) {
            // Runs tasks the work posted to the main looper; without this, work waiting on a
            // main-thread reply would not finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        try {
            // If the work is still running at the deadline, get waits one more second and then
            // throws TimeoutException.
            return f.get(1, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Unwraps the cause, so tests can catch the IOException the work threw.
            throw (Exception) e.getCause();
        }
    }

    byte[] read(StreamSession s) throws Exception {
        return bg(() -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (CacheInputStream in = new CacheInputStream(store(), s, "stream", null)) {
                // Called before reading, as the player does; statsListAndRemove shows this adds
                // one byte to cache_read_bytes.
                in.remaining(0L);
                byte[] buf = new byte[4096];
                // Reads until the stream returns -1.
                for (int n; (n = in.read(buf, 0, buf.length)) >= 0; ) out.write(buf, 0, n);
            }
            return out.toByteArray();
        });
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 2000 rounds of idling plus a 5 ms sleep, then one last check whose failure fails
        // the test.
        for (int i = 0; i < 2000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(done.call());
    }

    @Test
    public void enableDisableRekey() throws Exception {
        // The first read downloads and caches the whole file.
        enable("k1", true);
        assertArrayEquals(audio, read(open("t1", "/a.mp3")));
        String h1 = DiskCache.sha256Hex("k1");
        // The key file is named by the SHA-256 hex of the cache key, under the no-backup
        // directory.
        File keyFile = new File(a.getNoBackupFilesDir(), "smart_audio_keys_v2/" + h1 + ".key");
        assertTrue(keyFile.exists());
        enable("k1", false);
        assertNull(SmartAudioCachePlugin.instance.cache);
        enable("k1", true);
        // With the same key re-enabled, the second read must make no request, so the cached blocks
        // survived and still decrypt.
        int before = hits.get();
        assertArrayEquals(audio, read(open("t1", "/a.mp3")));
        assertEquals(before, hits.get());
        // Switching to another key empties the listing and removes the old key's file and its
        // AndroidKeyStore alias.
        enable("k2", true);
        assertEquals(List.of(), call("listEntries").value);
        assertFalse(keyFile.exists());
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        assertFalse(ks.containsAlias("divan_smart_audio_v1_" + h1));
    }

    @Test
    public void openAndReadThroughPlayer() throws Exception {
        enable("k", true);
        StreamSession s = open("t1", "/a.mp3");
        Uri uri = Uri.parse("divan-cache://" + s.info.key + "/audio.mp3");
        SourceTag tag = new SourceTag();
        store().setCurrent(s, tag);
        assertArrayEquals(audio, read(s));
        File dir = store().disk.entryDir(s.info.key);
        // Block files 0 to 3 each hold their plain length plus 36 bytes, so i = 3 gives min(16384,
        // 848) + 36 = 884.
        for (int i = 0; i < 4; i++) {
            byte[] f = Files.readAllBytes(new File(dir, i + ".bin").toPath());
            assertEquals(Math.min(16384, audio.length - i * 16384) + 36, f.length);
            // ISO-8859-1 maps each byte to one char, so contains() compares raw bytes. The first
            // 16 plain bytes of each block must not appear in its file.
            String plain = new String(Arrays.copyOfRange(audio, i * 16384, i * 16384 + 16), "ISO-8859-1");
            assertFalse(new String(f, "ISO-8859-1").contains(plain));
        }
        // The second read must come from disk, so hits stays the same.
        int before = hits.get();
        assertArrayEquals(audio, read(s));
        assertEquals(before, hits.get());
        assertTrue(s.bytesDownloaded > 0);
        assertEquals(s.bytesDownloaded, SmartAudioCachePlugin.getCachedBytes(uri, tag));
        // getCachedBytes counts only for the tag passed to setCurrent; a new SourceTag gets 0.
        assertEquals(0L, SmartAudioCachePlugin.getCachedBytes(uri, new SourceTag()));
    }

    @Test
    public void asksDartForUrlWhenMissingOrFailing() throws Exception {
        List<Map<?, ?>> asked = new CopyOnWriteArrayList<>();
        // Records every URL request from the plugin and always answers with the working /a.mp3
        // URL.
        dart.setDartMethodCallHandler(CH, (c, r) -> {
            asked.add((Map<?, ?>) c.arguments);
            r.success(base + "/a.mp3");
        });
        enable("k", true);
        StreamSession s = open("t1", null);
        assertArrayEquals(audio, read(s));
        // With no URL at open, the first request asks without refresh and with an empty version.
        assertEquals(Map.of("track_id", s.info.key, "scope", "stream", "refresh", false, "version", ""), asked.get(0));
        // The 404 from /missing.mp3 makes the plugin ask again with refresh true, and the read
        // still returns the full audio after one retry.
        StreamSession bad = open("t2", "/missing.mp3");
        assertArrayEquals(audio, read(bad));
        assertEquals(true, asked.get(asked.size() - 1).get("refresh"));
        assertEquals(1L, bad.retryCount);
    }

    @Test
    public void prepareAndReportCompleteEntry() throws Exception {
        enable("k", true);
        StreamSession s = open("t1", "/a.mp3");
        store().setCurrent(s, new SourceTag());
        assertNull(call("prepare", "key", s.info.key).errorCode);
        assertNull(call("reportPlayback", "key", s.info.key, "position_ms", 1000, "heard_ms", 15_000,
                "buffered_ms", 20_000, "playing", true, "automatic", true).errorCode);
        // completionMs stays negative until the prepared entry is fully cached, so this waits for
        // the background fill.
        waitFor(() -> s.completionMs >= 0);
        Map<?, ?> stats = (Map<?, ?>) ((List<?>) call("getStats").value).get(0);
        assertEquals(50_000L, stats.get("cached_bytes"));
        assertEquals(15_000L, stats.get("heard_ms"));
    }

    @Test
    public void statsListAndRemove() throws Exception {
        enable("k", true);
        StreamSession s = open("t1", "/a.mp3");
        read(s);
        Map<?, ?> stats = (Map<?, ?>) ((List<?>) call("getStats").value).get(0);
        assertEquals(s.info.key, stats.get("key"));
        // remaining(0) probes the unknown length with one extra byte.
        assertEquals(50_001L, stats.get("cache_read_bytes"));
        // network_bytes counts only the 50,000 body bytes, not the probe byte counted in
        // cache_read_bytes.
        assertEquals(50_000L, stats.get("network_bytes"));
        List<?> list = (List<?>) call("listEntries").value;
        assertEquals(1, list.size());
        assertEquals(50_000L, ((Map<?, ?>) list.get(0)).get("cached_bytes"));
        assertNull(call("removeEntry", "key", s.info.key).errorCode);
        assertEquals(List.of(), call("listEntries").value);
        assertEquals(List.of(), call("getStats").value);
        // removeEntry also deletes the entry's directory.
        assertFalse(store().disk.entryDir(s.info.key).exists());
    }

    @Test
    public void promoteAndCancel() throws Exception {
        enable("k", true);
        ChannelReply done = call("promote", "key", open("t1", "/a.mp3").info.key, "id", "p1");
        // A finished promotion answers with the path of a file holding the whole audio.
        assertArrayEquals(audio, Files.readAllBytes(new File((String) done.value).toPath()));
        String slow = open("t2", "/slow.mp3").info.key;
        ChannelReply running = new ChannelReply(), queued = new ChannelReply();
        dart.invokeMethod(CH, "promote", Map.of("key", slow, "id", "p2"), running);
        dart.invokeMethod(CH, "promote", Map.of("key", slow, "id", "p3"), queued);
        // Waits until the server holds p2's /slow.mp3 request and the plugin has a future for p3.
        // The cancels below then hit a running promotion and a waiting one.
        waitFor(() -> slowHit.getCount() == 0 && SmartAudioCachePlugin.instance.futures.containsKey("p3"));
        call("cancelPromotion", "id", "p2");
        call("cancelPromotion", "id", "p3");
        // Both cancelled promotions answer promote_failed, even though the gate is still closed.
        assertEquals("promote_failed", running.await(10).errorCode);
        assertEquals("promote_failed", queued.await(10).errorCode);
        // The cancelled promotions' temp files in the cache dir must all be removed.
        waitFor(() -> a.getCacheDir().list((d, n) -> n.startsWith("divan_smart_promote_p2")
                || n.startsWith("divan_smart_promote_p3")).length == 0);
    }

    @Test
    public void mistakesAnswerErrors() throws Exception {
        // Before any key is enabled, open answers cache_disabled.
        assertEquals("cache_disabled", call("open", "track_id", "t1").errorCode);
        enable("k", true);
        assertEquals("unknown_entry", call("prepare", "key", "nope").errorCode);
        assertTrue(call("noSuchMethod").notImplemented);
        StreamSession s = open("t1", "/missing.mp3");
        try {
            read(s);
            fail();
        } catch (IOException e) {
            // A reader may see the failed fill before the pending error that it hands on.
            assertTrue(e.getMessage(), e.getMessage().matches("Audio range (failed|unavailable)"));
        }
        // The failed fill is counted once, possibly after the reader has already seen the error.
        waitFor(() -> s.failureCount == 1L);
    }

    @Test
    public void blockFramingAndTamperRejection() throws Exception {
        enable("k", true);
        StreamSession s = open("t1", "/a.mp3");
        read(s);
        File dir = store().disk.entryDir(s.info.key);
        try (DataInputStream in = new DataInputStream(new FileInputStream(new File(dir, "0.bin")))) {
            // Each block file starts with a fixed int, then the block size of 16384.
            assertEquals(1145783089, in.readInt());
            assertEquals(16384, in.readInt());
        }
        try (RandomAccessFile f = new RandomAccessFile(new File(dir, "0.bin"), "rw")) {
            f.seek(40);
            int b = f.read();
            f.seek(40);
            // Flips one bit inside 0.bin, so it no longer verifies.
            f.write(b ^ 1);
        }
        // A valid block moved to another index fails its associated data.
        Files.copy(new File(dir, "1.bin").toPath(), new File(dir, "2.bin").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // A rejected block reads as an empty array; the tampered 0.bin is also deleted, while the
        // untouched 1.bin still gives 16384 bytes.
        assertEquals(0, CacheStore.readBlock(store(), s, 0).length);
        assertEquals(0, CacheStore.readBlock(store(), s, 2).length);
        assertFalse(new File(dir, "0.bin").exists());
        assertEquals(16384, CacheStore.readBlock(store(), s, 1).length);
        // After the rejections, a full read still returns the original audio.
        assertArrayEquals(audio, read(s));

        // Threads asking at once for a new scope's key all get the key that is stored for it.
        KeyManager keys = store().disk.keys;
        ExecutorService pool = Executors.newFixedThreadPool(8);
        for (int round = 0; round < 20; round++) {
            String scope = "race" + round;
            CyclicBarrier start = new CyclicBarrier(8);
            List<Future<javax.crypto.SecretKey>> got = new ArrayList<>();
            // Eight tasks per round wait at the barrier and then all ask for the same new scope at
            // once.
            for (int i = 0; i < 8; i++) got.add(pool.submit(() -> { start.await(); return keys.keyFor(scope); }));
            keys.plugin.dataKeys.remove(scope);
            // The main thread drops the scope from dataKeys and then asks too; every task's key
            // must equal the one it gets.
            javax.crypto.SecretKey stored = keys.keyFor(scope);
            for (Future<javax.crypto.SecretKey> f : got) assertEquals(stored, f.get());
        }
        pool.shutdown();
    }

    @Test
    public void evictionSkipsMarkedRanges() throws Exception {
        File root = new File(a.getCacheDir(), "evict");
        // A DiskCache built directly, outside the plugin, with null as its second argument.
        DiskCache d = new DiskCache(root, null, new FileRenamer(27));
        CacheEntry e = new CacheEntry(DiskCache.sha256Hex("e"), "s", "t", "1", "v", "q", 1000, false);
        d.writeMeta(e);
        File dir = d.entryDir(e.key);
        for (int i = 0; i < 3; i++) {
            File f = new File(dir, i + ".bin");
            try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
                // Each block file is set to 45 MiB (47,185,920 bytes) without writing data.
                r.setLength(45L << 20);
            }
            // Modification times rise with the index, so 0.bin is the oldest.
            f.setLastModified(1_000_000L * (i + 1));
        }
        d = new DiskCache(root, null, new FileRenamer(27));
        d.markRange("play", e, 0, 16383);
        // With block 0 marked for play, making 30 MiB of room removes only 1.bin, the oldest
        // unmarked block, and keeps 0.bin and 2.bin.
        assertTrue(d.makeRoom(30L << 20));
        assertTrue(new File(dir, "0.bin").exists());
        assertFalse(new File(dir, "1.bin").exists());
        assertTrue(new File(dir, "2.bin").exists());
        d.markRange("play", e, 0, 3 * 16384);
        // Once the mark covers all three blocks, a 100 MiB request fails, and marked 2.bin is
        // kept.
        assertFalse(d.makeRoom(100L << 20));
        assertTrue(new File(dir, "2.bin").exists());
    }

    @Test
    public void revisionChangeFailsTheFill() throws Exception {
        enable("k", true);
        StreamSession s = open("t1", "/a.mp3");
        // The probe alone records the entry's ETag, "\"v1\"".
        bg(() -> new CacheInputStream(store(), s, "stream", null).remaining(0L));
        assertEquals("\"v1\"", s.info.etag);
        // The server now reports a different revision for the same path.
        etags.put("/a.mp3", "\"v2\"");
        try {
            read(s);
            fail();
        } catch (IOException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().matches("Audio range (failed|unavailable)"));
        }
        assertEquals("\"v1\"", s.info.etag);
        // The entry keeps its old ETag and only 1 byte stored; nothing from the failed fill is
        // kept.
        assertEquals(1L, store().disk.sizeOf(s.info));
    }
}
