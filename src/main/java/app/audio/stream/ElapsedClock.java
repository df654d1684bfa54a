/*
 * Supplies SystemClock.elapsedRealtime: milliseconds since boot, sleep included, unaffected by
 * wall-clock changes.
 */
package app.audio.stream;

import android.os.SystemClock;

import java.util.function.LongSupplier;

public final class ElapsedClock implements LongSupplier {
   @Override
   public final long getAsLong() {
      return SystemClock.elapsedRealtime();
   }
}
