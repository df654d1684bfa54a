/*
 * Sort key for eviction order, oldest first: kind 0 looks up a block's snapshot last-modified time
 * in a map keyed like DiskCache.blockFiles, and any other kind reads the modification time of an
 * entry's meta file.
 */
package app.audio.stream;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.ToLongFunction;

public final class RecencyKey implements ToLongFunction {
   public final int kind;
   public final Object source;

   public RecencyKey(Object source, int kind) {
      this.kind = kind;
      this.source = source;
   }

   @Override
   public final long applyAsLong(Object value) {
      switch (this.kind) {
         case 0:
            // source holds the last-modified time of each block, keyed like the block map
            return (Long) ((HashMap) this.source).get(((Map.Entry) value).getKey());
         default:
            DiskCache cache = (DiskCache) this.source;
            CacheEntry entry = (CacheEntry) value;
            // A missing meta file yields 0, so such entries sort first.
            return new File(cache.dir,
                  entry.key + "/meta")
                  .lastModified();
      }
   }
}
