/*
 * Matches keys of DiskCache.ranges, which have the form owner:entryKey: kind 0 selects every
 * owner's range on one entry, and any other kind selects every range held by one owner.
 */
package app.audio.stream;

import java.util.function.Predicate;

public final class KeyFilter implements Predicate {
   public final int kind;
   public final Object operand;

   public KeyFilter(Object operand, int kind) {
      this.kind = kind;
      this.operand = operand;
   }

   @Override
   public final boolean test(Object value) {
      switch (this.kind) {
         case 0:
            CacheEntry entry = (CacheEntry) this.operand;
            return ((String) value).endsWith(":" + entry.key);
         default:
            String owner = (String) this.operand;
            return ((String) value).startsWith(owner + ":");
      }
   }
}
