/*
 * Keeps encrypted audio blocks on disk under one 64-hex-char directory per entry, each holding a
 * meta properties file and numbered block files of up to 16384 plain bytes. The constructor
 * rebuilds the in-memory indexes (entries, blockFiles, metaSizes) and the byte counters from disk,
 * and writes and removals keep them in step with the files. makeRoom enforces the byte cap by
 * deleting the least recently modified blocks, skipping those inside ranges registered through
 * markRange. Blocks are sealed with AES-GCM under the scope's key from KeyManager, and aad binds
 * each one to its entry, index and length.
 */
package app.audio.stream;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Cipher;

import storage.FileRenamer;

public final class DiskCache {
   public final File dir;
   public final KeyManager keys;
   /**
    * Cap on block and meta files together: 150 MiB, that is 150 * 1048576 bytes.
    */
   public final long maxBytes = 157286400L;
   public final FileRenamer fileMover;
   /**
    * Maps an entry key to its CacheEntry, for entries loaded from disk or written since.
    */
   public final HashMap entries = new HashMap();
   /**
    * Maps "entryKey/index.bin" to its block file; makeRoom and sizeOf parse these keys back.
    */
   public final HashMap blockFiles = new HashMap();
   /**
    * Sum of the lengths recorded in metaSizes, kept in step with that map.
    */
   public long metaBytes;
   public final HashMap metaSizes = new HashMap();
   /**
    * Sum of the on-disk lengths of all files in blockFiles, with header and tag included.
    */
   public long blockBytes;
   /**
    * Maps "owner:entryKey" to an inclusive block-index range {first, last} that makeRoom must not
    * evict.
    */
   public final HashMap ranges = new HashMap();

   public DiskCache(File root, KeyManager keys, FileRenamer fileMover) throws IOException {
      // Canonical, so that deleteRecursive can compare canonical paths against it.
      this.dir = root.getCanonicalFile();
      this.keys = keys;
      this.fileMover = fileMover;
      if (!root.exists() && !root.mkdirs()) {
         throw new IOException("Cache directory unavailable");
      }
      File[] children = root.listFiles();
      if (children != null) {
         for (File child : children) {
            // Only names shaped like sha256Hex output are treated as entries; other files are left
            // alone.
            if (child.isDirectory() && child.getName().matches("[a-f0-9]{64}")) {
               try {
                  Properties properties = new Properties();
                  try (InputStream stream = new FileInputStream(new File(child, "meta"))) {
                     properties.load(stream);
                  }
                  String name = child.getName();
                  // A missing or malformed duration throws, and the catch below then deletes the
                  // whole directory.
                  CacheEntry entry = new CacheEntry(name, properties.getProperty("scope"),
                        properties.getProperty("track"), properties.getProperty("stamp"),
                        properties.getProperty("version"), properties.getProperty("quality"),
                        Long.parseLong(properties.getProperty("duration")),
                        Boolean.parseBoolean(properties.getProperty("long")));
                  // -1 when no total was recorded.
                  entry.total = Long.parseLong(properties.getProperty("total", "-1"));
                  entry.etag = properties.getProperty("etag", "");
                  entry.complete = Boolean.parseBoolean(properties.getProperty("complete-shahnameh", "false"));
                  this.entries.put(name, entry);
                  long metaLength = new File(child, "meta").length();
                  this.metaSizes.put(name, metaLength);
                  this.metaBytes += metaLength;
                  File[] blocks = child.listFiles();
                  if (blocks != null) {
                     for (File block : blocks) {
                        if (block.getName().endsWith(".tmp")) {
                           // leftovers of interrupted writes
                           block.delete();
                        } else if (block.getName().matches("[0-9]+\\.bin")) {
                           this.blockFiles.put(entry.key + "/" + block.getName(), block);
                           this.blockBytes += block.length();
                        }
                     }
                  }
               } catch (Exception e) {
                  // An unreadable entry is discarded whole rather than partly loaded.
                  this.deleteRecursive(child);
               }
            }
         }
      }
      // No ranges are marked yet, so if the reloaded cache is over the cap, any block may be
      // evicted here.
      this.makeRoom(0L);
   }

   /**
    * Drops every range registered by owner, whatever entry it is on.
    */
   public final synchronized void unmarkRange(String owner) {
      this.ranges.keySet().removeIf(new KeyFilter(owner, 1));
   }

   /**
    * Authenticated data for a block: a prefix, the key, the index and the plain length (index 3
    * with 16384 bytes ends in ":3:16384"), so a block file moved to another index or entry fails
    * GCM verification.
    */
   public static byte[] aad(String key, int index, int length) {
      return ("divan-smart-v1:" + key + ":" + index + ":" + length).getBytes(StandardCharsets.UTF_8);
   }

   /**
    * Returns 64 lowercase hex chars, two per digest byte, which is the shape that entryDir and the
    * constructor accept.
    */
   public static String sha256Hex(String value) {
      try {
         byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
         StringBuilder builder = new StringBuilder();
         for (byte b : digest) {
            builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
         }
         return builder.toString();
      } catch (Exception e) {
         throw new IllegalStateException("SHA-256 unavailable");
      }
   }

   // Payload bytes stored for an entry; each block file carries 36 bytes of header and GCM tag.
   public final synchronized long sizeOf(CacheEntry entry) {
      long total = 0L;
      Iterator iterator = this.blockFiles.entrySet().iterator();

      while (iterator.hasNext()) {
         Map.Entry block = (Map.Entry) iterator.next();
         if (((String) block.getKey()).startsWith(entry.key + "/")) {
            // Math.max stops a truncated file shorter than the overhead from counting as negative.
            total += Math.max(0L, ((File) block.getValue()).length() - 36L);
         }
      }

      return total;
   }

   public final synchronized void evictAll() throws IOException {
      // Copied first, because removeEntry removes from entries while this loop runs.
      ArrayList all = new ArrayList(this.entries.values());
      int size = all.size();

      for (int i = 0; i < size; ++i) {
         this.removeEntry((CacheEntry) all.get(i));
      }

      // Ranges are cleared as well, since none of their entries remain.
      this.ranges.clear();
   }

   public final void deleteRecursive(File file) throws IOException {
      // Canonical paths resolve links, so anything outside dir, and dir itself, is refused;
      // children are removed before their parent so the directory is empty when it is deleted.
      if (!file.getCanonicalPath().startsWith(this.dir.getCanonicalPath() + File.separator)) {
         throw new IOException("Cache path escaped root");
      } else {
         File[] children = file.listFiles();
         if (children != null) {
            for (File child : children) {
               this.deleteRecursive(child);
            }
         }

         file.delete();
      }
   }

   public final File entryDir(String key) throws IOException {
      // Requiring exactly 64 hex chars keeps separators and ".." out of the path, and null is
      // rejected too.
      if (key != null && key.matches("[a-f0-9]{64}")) {
         return new File(this.dir, key);
      } else {
         throw new IOException("Invalid cache identity");
      }
   }

   // Evicts least recently modified blocks outside any marked range until the extra bytes fit.
   public final boolean makeRoom(long extra) {
      long max = this.maxBytes;
      if (this.blockBytes + this.metaBytes + extra > max) {
         // Once over the cap, usage is trimmed below it by the smaller of 1 MiB and a sixteenth:
         // 157286400 - 1048576 = 156237824, which leaves 1 MiB of slack.
         long target = max - Math.min(1048576L, max / 16L);
         ArrayList blocks = new ArrayList(this.blockFiles.entrySet());
         // Times are read once, so the sort key cannot shift while the list is being sorted.
         HashMap modified = new HashMap();
         int size = blocks.size();

         for (int i = 0; i < size; ++i) {
            Map.Entry block = (Map.Entry) blocks.get(i);
            modified.put((String) block.getKey(), ((File) block.getValue()).lastModified());
         }

         blocks.sort(Comparator.comparingLong(new RecencyKey(modified, 0)));
         int count = blocks.size();

         for (int i = 0; i < count; ++i) {
            Map.Entry block = (Map.Entry) blocks.get(i);
            String key = (String) block.getKey();
            int slash = key.indexOf('/');
            String entryKey = key.substring(0, slash);
            // Strips the slash prefix and the ".bin" suffix: "<key>/12.bin" gives index 12.
            int index = Integer.parseInt(key.substring(slash + 1, key.length() - 4));
            boolean inUse = false;
            Iterator iterator = this.ranges.entrySet().iterator();

            while (iterator.hasNext()) {
               Map.Entry range = (Map.Entry) iterator.next();
               // A block is kept if any owner's range on its entry covers its index, with both
               // bounds inclusive.
               if (((String) range.getKey()).endsWith(":" + entryKey) && index >= ((int[]) range.getValue())[0]
                     && index <= ((int[]) range.getValue())[1]) {
                  inUse = true;
                  break;
               }
            }

            if (inUse) {
               continue;
            }

            long length = ((File) block.getValue()).length();
            // The counters change only when the delete succeeds, so blockBytes still matches the
            // files that remain.
            if (((File) block.getValue()).delete()) {
               this.blockFiles.remove(block.getKey());
               this.blockBytes -= length;
            }

            // Stops as soon as usage falls to the target.
            if (this.blockBytes + this.metaBytes + extra <= target) {
               return true;
            }
         }

         // Usage between target and max is still accepted; only usage above max fails.
         if (this.blockBytes + this.metaBytes + extra > max) {
            return false;
         }
      }

      return true;
   }

   public final synchronized int blockSize(CacheEntry entry, int index) {
      File file = (File) this.blockFiles.get(entry.key + "/" + index + ".bin");
      // 0 for a missing block; otherwise the plain length, which is the file length minus the
      // 36-byte overhead.
      return file == null ? 0 : (int) Math.max(0L, file.length() - 36L);
   }

   /**
    * Among entries matching all four fields, returns the one whose meta file was modified last, or
    * null when none match; a missing meta reads as time 0, which is still above the starting -1.
    */
   public final synchronized CacheEntry findEntry(String scope, String track, String stamp, String quality) {
      CacheEntry newest = null;
      long newestModified = -1L;

      for (CacheEntry candidate : (Collection<CacheEntry>) this.entries.values()) {
         if (candidate.scope.equals(scope) && candidate.track.equals(track) && candidate.stamp.equals(stamp)
               && candidate.quality.equals(quality)) {
            File meta = new File(this.dir, candidate.key + "/meta");
            if (meta.lastModified() > newestModified) {
               newestModified = meta.lastModified();
               newest = candidate;
            }
         }
      }

      return newest;
   }

   public final synchronized ArrayList entries() {
      // A copy, so callers may iterate while the cache changes.
      return new ArrayList(this.entries.values());
   }

   // Protects the blocks covering [start, end] from eviction until the owner unmarks them.
   public final synchronized void markRange(String owner, CacheEntry entry, long start, long end) {
      // Byte offsets map to 16384-byte block indexes: start 20000 and end 40000 mark blocks 1
      // through 2. A second call with the same owner and entry replaces the earlier range.
      this.ranges.put(owner + ":" + entry.key, new int[]{(int) (start / 16384L), (int) (end / 16384L)});
   }

   public final synchronized boolean writeBlock(CacheEntry entry, int index, byte[] data) throws IOException {
      // A block holds 1 to 16384 plain bytes, and index times 16384 is its byte offset.
      if (data.length < 1 || data.length > 16384) {
         throw new IOException("Invalid cache block");
      }
      String name = entry.key + "/" + index + ".bin";
      File existing = (File) this.blockFiles.get(name);
      // An existing block at least as large is kept as it is and reported as success.
      if (existing != null && existing.length() - 36L >= data.length) {
         return true;
      }
      // Only the net change is reserved: a new 16384-byte block needs 16420 bytes, while replacing
      // a 1036-byte file with it needs 15384.
      long growth = data.length + 36 - (existing == null ? 0L : existing.length());
      long start = index * 16384L;
      // Marks this block's own range under owner "write" so makeRoom cannot evict the file being
      // replaced, which would make its length count twice against growth; index 3 marks bytes
      // 49152 to 65535, which is block 3 only.
      this.markRange("write", entry, start, 16383L + start);
      boolean fits = this.makeRoom(growth);
      this.unmarkRange("write");
      if (!fits) {
         return false;
      }
      File entryDir = this.entryDir(entry.key);
      if (!entryDir.exists() && !entryDir.mkdirs()) {
         throw new IOException("Cache storage unavailable");
      }
      // A crash before the rename leaves only a .tmp file, and the constructor deletes those on
      // the next start.
      File temp = new File(entryDir, index + "." + UUID.randomUUID() + ".tmp");
      try {
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         cipher.init(Cipher.ENCRYPT_MODE, this.keys.keyFor(entry.scope));
         byte[] iv = cipher.getIV();
         // The 36-byte overhead assumed by sizeOf and blockSize relies on this 12-byte nonce: 4 +
         // 4 + 12 header bytes plus the 16-byte tag.
         if (iv.length != 12) {
            throw new IOException("Invalid GCM nonce");
         }
         cipher.updateAAD(aad(entry.key, index, data.length));
         // doFinal appends the GCM tag to the ciphertext.
         byte[] sealed = cipher.doFinal(data);
         try (FileOutputStream stream = new FileOutputStream(temp);
               DataOutputStream out = new DataOutputStream(stream)) {
            // layout: magic, plain length, nonce, ciphertext with tag
            out.writeInt(1145783089);
            out.writeInt(data.length);
            out.write(iv);
            out.write(sealed);
            out.flush();
            stream.getFD().sync();
         }
         File target = new File(entryDir, index + ".bin");
         this.fileMover.rename(temp, target);
         // growth is added rather than the new size, because the length of any replaced file was
         // already counted.
         this.blockBytes += growth;
         this.blockFiles.put(name, target);
         // Registers the entry in memory even before its meta has been written.
         this.entries.put(entry.key, entry);
         return true;
      } catch (Exception e) {
         temp.delete();
         // Any failure, including key lookup, deletes the temp file and surfaces as this single
         // IOException.
         throw new IOException("Encrypted cache write failed");
      }
   }

   public final synchronized void removeEntry(CacheEntry entry) throws IOException {
      File entryDir = this.entryDir(entry.key);
      // Counters are reduced by file lengths read before the directory is deleted.
      Iterator iterator = this.blockFiles.entrySet().iterator();

      while (iterator.hasNext()) {
         Map.Entry block = (Map.Entry) iterator.next();
         if (((String) block.getKey()).startsWith(entry.key + "/")) {
            this.blockBytes -= ((File) block.getValue()).length();
            iterator.remove();
         }
      }

      this.deleteRecursive(entryDir);
      this.entries.remove(entry.key);
      // getOrDefault makes an entry with no recorded meta subtract nothing.
      this.metaBytes -= (Long) this.metaSizes.getOrDefault(entry.key, 0L);
      this.metaSizes.remove(entry.key);
   }

   public final synchronized void writeMeta(CacheEntry entry) throws IOException {
      File entryDir = this.entryDir(entry.key);
      if (!entryDir.exists() && !entryDir.mkdirs()) {
         throw new IOException("Cache metadata unavailable");
      }

      Properties properties = new Properties();
      properties.setProperty("scope", entry.scope);
      properties.setProperty("track", entry.track);
      properties.setProperty("stamp", entry.stamp);
      properties.setProperty("version", entry.version);
      properties.setProperty("quality", entry.quality);
      properties.setProperty("duration", String.valueOf(entry.duration));
      properties.setProperty("long", String.valueOf(entry.isLong));
      properties.setProperty("complete-shahnameh", String.valueOf(entry.complete));
      properties.setProperty("total", String.valueOf(entry.total));
      properties.setProperty("etag", entry.etag);
      // Written and synced to a temp file first, so its exact size is known before room is
      // reserved.
      File temp = new File(entryDir, "meta." + UUID.randomUUID() + ".tmp");
      try (FileOutputStream stream = new FileOutputStream(temp)) {
         properties.store(stream, "Divan encrypted audio cache v1");
         stream.getFD().sync();
      }

      long previous = (Long) this.metaSizes.getOrDefault(entry.key, 0L);
      long length = temp.length();
      // Net change only; rewriting a meta file of the same length reserves 0.
      long growth = length - previous;
      // No range protects blocks here, so any entry's unmarked blocks may be evicted to make the
      // meta fit.
      if (!this.makeRoom(growth)) {
         temp.delete();
         throw new IOException("Cache metadata capacity unavailable");
      }

      this.fileMover.rename(temp, new File(entryDir, "meta"));
      this.entries.put(entry.key, entry);
      this.metaBytes += growth;
      this.metaSizes.put(entry.key, length);
      if (this.entries.size() > 256) {
         // Too many entries: drop the oldest ones that hold no blocks and are not in use.
         ArrayList candidates = new ArrayList(this.entries.values());
         // Oldest meta first, so the least recently written entries are removed first.
         candidates.sort(Comparator.comparingLong(new RecencyKey(this, 1)));
         int size = candidates.size();

         for (int i = 0; i < size; ++i) {
            CacheEntry candidate = (CacheEntry) candidates.get(i);
            if (this.entries.size() <= 256) {
               return;
            }

            // The entry just written is never removed, and entries still holding payload are kept
            // even if more than 256 remain.
            if (!candidate.key.equals(entry.key) && this.sizeOf(candidate) == 0L
                  && this.ranges.keySet().stream().noneMatch(new KeyFilter(candidate, 0))) {
               this.removeEntry(candidate);
            }
         }
      }
   }
}
